/*
 * A closed Scala 3 enum of five plain cases, with no fields or methods.
 */
package cz.oblelio.crypto.ext.host.model

enum KeyringEntryFilter {
  case Any
  case CertifiedClient
  case CertifiedOperator
  case CertifiedAny
  case Uncertified
}
