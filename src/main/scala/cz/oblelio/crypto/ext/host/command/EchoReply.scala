/*
 * A reply that carries an id and an echoed string.
 */
package cz.oblelio.crypto.ext.host.command

case class EchoReply(id: String, echo: String) extends Reply
