package cz.oblelio.crypto.ext.host.model

final case class Password(value: String) extends AnyVal:
  // we need to hide value from logs
  override def toString: String = "** store password **"

/**
 * Separate type, so a store password cannot be passed as a key password.
 */
final case class KeyPassword(value: String) extends AnyVal:
  // we need to hide value from logs
  override def toString(): String = "** key password **"
