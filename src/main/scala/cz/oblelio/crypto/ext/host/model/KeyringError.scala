/*
 * A sealed set of six data-free singleton errors, so the compiler can check pattern matches on
 * them for completeness.
 */
package cz.oblelio.crypto.ext.host.model
sealed trait KeyringError{}
case object EntryNotFound extends KeyringError
case object EntryAlreadyExists extends KeyringError
case object UnusableEntry extends KeyringError
case object InvalidSpec extends KeyringError
case object KeyringNotFound extends KeyringError
case object InvalidPassword extends KeyringError
