// JSON encoder for commands, derived for the sealed trait from its subtypes. The subtype
// is written into the "command" field.
package cz.oblelio.crypto.ext.host.command

import zio.json.*

@jsonDiscriminator("command")
sealed trait Command

object Command extends PlatformSpecific.X509CertificateCodecs:
  
  /**
   * Derivation covers every subtype of the sealed trait, so new commands encode automatically.
   */
  given commandEncoder: JsonEncoder[Command] = DeriveJsonEncoder.gen[Command]
