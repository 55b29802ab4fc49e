/*
 * A closed Scala 3 enum of three plain cases, with no fields or methods.
 */
package cz.oblelio.crypto.ext.host.model

enum SigningFilter {
  case Any
  case Operator
  case Client
}
