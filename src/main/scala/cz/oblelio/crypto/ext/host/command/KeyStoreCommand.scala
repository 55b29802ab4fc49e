package cz.oblelio.crypto.ext.host.command

trait KeyStoreCommand {
  // Self-type allows mixing this trait only into Command implementations.
  self: Command =>
  /**
   * Id of targeted keystore to perform command on
   */

  def keyStoreId: String

  /**
   * Optional password to unlock the key store
   */
  def password: Option[String]

  def withPassword(pwd: String): Command & KeyStoreCommand
}
