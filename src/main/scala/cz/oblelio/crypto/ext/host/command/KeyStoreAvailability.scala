package cz.oblelio.crypto.ext.host.command

import zio.json.*

/**
 * Whether a key store can be used now, with the reason when it cannot.
 */
enum KeyStoreAvailability:
  case Available
  case Unavailable(reason: String)

object KeyStoreAvailability:
  given JsonCodec[KeyStoreAvailability] = DeriveJsonCodec.gen[KeyStoreAvailability]
