package cz.oblelio.crypto.ext.host.command

/**
 * Reply with no details
 */
case class Done(id : String) extends Reply
