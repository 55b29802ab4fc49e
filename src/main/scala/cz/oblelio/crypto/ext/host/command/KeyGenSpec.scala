package cz.oblelio.crypto.ext.host.command

import zio.json.*

/**
 * Key specification offered by a key store and requested by GenerateCSR.
 */
enum KeyGenSpec:
  case RSA(size: Int)
  case EC(curveName: String)

object KeyGenSpec:
  given JsonCodec[KeyGenSpec] = DeriveJsonCodec.gen[KeyGenSpec]
