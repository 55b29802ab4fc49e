package cz.oblelio.crypto.ext.host.command

import cz.oblelio.crypto.ext.host.command.PlatformSpecific.X509Certificate

case class InstallCertificate(
   id: String,
   keyStoreId: String,
   password: Option[String],
   alias: String,
   certificates: Seq[X509Certificate]
) extends Command with KeyStoreCommand {

  override val name: String = "instalace certifikátu"
  /**
   * Completion yields only Done, unlike Sign and GenerateCSR, which return a Signature or CSR.
   */
  override type R = Done

  override def withPassword(pwd: String): Command & KeyStoreCommand = copy(password = Some(pwd))
}
