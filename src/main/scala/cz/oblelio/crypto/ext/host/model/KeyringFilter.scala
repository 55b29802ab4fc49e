/*
 * Three ways to pick keyrings: one keyring by its KeyringId, AnyQSCD, or Any.
 */
package cz.oblelio.crypto.ext.host.model

enum KeyringFilter:
  case ById(id: KeyringId)
  case AnyQSCD
  case Any
