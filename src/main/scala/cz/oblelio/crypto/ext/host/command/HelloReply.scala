/*
 * A reply that carries an id and a version string.
 */
package cz.oblelio.crypto.ext.host.command

case class HelloReply(id: String, version: String) extends Reply
