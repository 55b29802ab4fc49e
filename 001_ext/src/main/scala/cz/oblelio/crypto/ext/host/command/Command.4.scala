package cz.oblelio.crypto.ext.host.command

/**
 * Implementations supply an id and a name; this trait places no rule on either value.
 */
trait Command {
  def id: String
  def name: String
}
