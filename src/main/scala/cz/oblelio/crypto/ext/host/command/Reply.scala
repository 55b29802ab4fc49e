/*
 * Builds replies to commands and writes them as JSON. The error helpers copy the command's id into
 * an ErrorReply and embed the command itself, so the reply can be matched to what it answers. The
 * Reply encoder picks a derived encoder by the reply's concrete type.
 */
package cz.oblelio.crypto.ext.host.command

import zio.json.*
import zio.json.internal.Write

/**
 * Carries only an id; this trait itself does not tie it to any Command.
 */
trait Reply {
  def id: String
}

object Reply {
  type ReplyId = String
  def ReplyId(id: String): ReplyId = id

  def errorReply(command: Command, message: String, code: ErrorReply.Code, details: Option[String]): ErrorReply =
    ErrorReply(command.id, message, code, Some(command), details)

  def failed(command: Command, throwable: Throwable): ErrorReply =
    // details keeps throwable.toString, which adds the exception class name to the message.
    errorReply(command, "Neočekávaná chyba: " + throwable.getMessage, ErrorReply.Code.Unexpected, Some(throwable.toString))

  /**
   * Private, so only the derived ErrorReply encoder below uses it.
   */
  private given JsonEncoder[ErrorReply.Code] = DeriveJsonEncoder.gen[ErrorReply.Code]

  /**
   * The match covers eight types with no default case, so encoding any other Reply throws a
   * MatchError.
   */
  given JsonEncoder[Reply] = (reply: Reply, indent: Option[Int], out: Write) => reply match {
    case r: CSR                 => DeriveJsonEncoder.gen[CSR].unsafeEncode(r, indent, out)
    case r: Done                => DeriveJsonEncoder.gen[Done].unsafeEncode(r, indent, out)
    case r: EchoReply           => DeriveJsonEncoder.gen[EchoReply].unsafeEncode(r, indent, out)
    case r: ErrorReply          => DeriveJsonEncoder.gen[ErrorReply].unsafeEncode(r, indent, out)
    case r: HelloReply          => DeriveJsonEncoder.gen[HelloReply].unsafeEncode(r, indent, out)
    case r: KeyStores           => DeriveJsonEncoder.gen[KeyStores].unsafeEncode(r, indent, out)
    case r: Signature           => DeriveJsonEncoder.gen[Signature].unsafeEncode(r, indent, out)
    case r: SigningCertificates => DeriveJsonEncoder.gen[SigningCertificates].unsafeEncode(r, indent, out)
  }
}
