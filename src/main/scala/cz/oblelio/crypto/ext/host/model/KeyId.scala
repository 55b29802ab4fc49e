/*
 * Wraps a String as an opaque key identifier, with no runtime cost.
 */
package cz.oblelio.crypto.ext.host.model

opaque type KeyId = String

object KeyId {
  def apply(id: String): KeyId = id
  extension (id: KeyId) {
    def value: String = id
  }
}
