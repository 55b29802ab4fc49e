/*
 * Holds one key store's settings, with a JSON codec derived from its fields.
 */
package cz.oblelio.crypto.ext.host.command

import zio.json._

case class KeyStoreConfig(
  id: String,
  name: String,
  available: KeyStoreAvailability,
  keyGenSpecs: Set[KeyGenSpec],
  needsPassword: Boolean,
)

object KeyStoreConfig {
  /**
   * Derivation needs JSON codecs for KeyStoreAvailability and KeyGenSpec in scope.
   */
  given JsonCodec[KeyStoreConfig] = DeriveJsonCodec.gen[KeyStoreConfig]
}
