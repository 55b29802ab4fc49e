package cz.oblelio.crypto.ext.host.command

/**
 * Not a KeyStoreCommand, so it carries no keystore id, alias or password.
 */
case class Quit(id: String) extends Command {

  override val name: String = "ukončení"
  override type R = Done
}
