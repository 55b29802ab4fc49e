package cz.oblelio.crypto.ext.host.command

/**
 * Dotaz na handshake (info o hostovi).
 *
 * @param id identifikátor dotazu
 */
case class Hello(override val id: String) extends Command:

  /**
   * The handshake reply type is HelloReply, bound through R.
   */
  type R = HelloReply
  override val name = "handshake"
