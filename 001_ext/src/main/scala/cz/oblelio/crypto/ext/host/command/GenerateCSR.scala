package cz.oblelio.crypto.ext.host.command

case class GenerateCSR(
   id: String,
   keyStoreId: String,
   password: Option[String],
   alias: String,
   dn: String,
   spec: KeyGenSpec,
   qc: Boolean
) extends Command with KeyStoreCommand {

  override val name: String = "generování žádosti"
  override type R = CSR

  /**
   * A copy differing only in password, so id, alias, dn, spec and qc carry over.
   */
  override def withPassword(pwd: String): Command & KeyStoreCommand = copy(password = Some(pwd))
}
