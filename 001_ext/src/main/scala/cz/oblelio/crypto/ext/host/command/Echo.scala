package cz.oblelio.crypto.ext.host.command

/**
 * Echo dotaz
 *
 * @param id identifikátor dotazu
 * @param echo hodnota echo
 */
case class Echo(override val id: String, echo: String) extends Command:

  /**
   * R fixes the reply type expected for this command.
   */
  type R = EchoReply
  override val name = "echo dotaz"
