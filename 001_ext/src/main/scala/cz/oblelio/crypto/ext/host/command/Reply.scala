package cz.oblelio.crypto.ext.host.command

/**
 * Carries only an id; this trait itself does not tie it to any Command.
 */
trait Reply {
  def id: String
}
