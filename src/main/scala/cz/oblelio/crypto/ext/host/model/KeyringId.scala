/*
 * KeyringId wraps a String as an opaque type, so apply and value convert without a runtime
 * wrapper.
 */
package cz.oblelio.crypto.ext.host.model

opaque type KeyringId = String

object KeyringId:
  inline def apply(id: String): KeyringId = id

  extension (id: KeyringId)
    inline def value: String = id
