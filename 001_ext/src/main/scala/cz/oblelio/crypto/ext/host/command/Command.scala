package cz.oblelio.crypto.ext.host.command

import zio.json.{DeriveJsonDecoder, JsonDecoder, jsonDiscriminator}

/**
 * Decoding selects the subtype from the JSON "command" field.
 */
@jsonDiscriminator("command")
sealed trait Command {

}

object Command extends PlatformSpecific.X509CertificateCodecs {

  implicit lazy val given_JsonDecoder_Command: JsonDecoder[Command] = DeriveJsonDecoder.gen[Command]
}
