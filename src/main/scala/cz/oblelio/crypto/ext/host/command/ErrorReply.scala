/*
 * Failure reply carrying a message and a Code category from the companion enum.
 */
package cz.oblelio.crypto.ext.host.command

import cz.oblelio.crypto.ext.host.command.ErrorReply.Code

object ErrorReply {
  enum Code:
    case Unexpected,
      InvalidInput,
      UnhandledCommand,
      InvalidPassword,
      NoPasswordProvided
}

/**
 * cmd and details default to None when not supplied.
 */
case class ErrorReply
(
  id : String,
  message : String,
  code : Code,
  cmd : Option[Command] = None,
  details : Option[String] = None
) extends Reply
