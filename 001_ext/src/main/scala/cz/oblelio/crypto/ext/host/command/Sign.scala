package cz.oblelio.crypto.ext.host.command

case class Sign(id: String,
                keyStoreId: String,
                password: Option[String],
                alias: String,
                data: Array[Byte]) extends Command with KeyStoreCommand {

  override val name: String = "podepsání"
  override type R = Signature

  /**
   * Returns a new command with the password replaced; this instance keeps its previous password.
   */
  override def withPassword(pwd: String): Command & KeyStoreCommand = copy(password = Some(pwd))
}
