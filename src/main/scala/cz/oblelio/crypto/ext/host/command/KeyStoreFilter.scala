package cz.oblelio.crypto.ext.host.command

import zio.json.*

/**
 * Selects the key stores or certificates a command works with.
 */
enum KeyStoreFilter:
  case All, Operator, Qualified, QSCD, Commercial
  case Device(id: String)

object KeyStoreFilter:
  given JsonCodec[KeyStoreFilter] = DeriveJsonCodec.gen[KeyStoreFilter]
