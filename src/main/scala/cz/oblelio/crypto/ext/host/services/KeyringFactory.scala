/*
 * Describes a source of keyrings: implementations open a Keyring from an optional password, and
 * status gathers the availability message and supported key specs, in that order, together with
 * the factory's identity and password flag.
 */
package cz.oblelio.crypto.ext.host.services

import cz.oblelio.crypto.ext.host.model.{InvalidPassword, KeySpec, Keyring, KeyringId, Password}
import zio.{Scope, UIO, ZIO}

trait KeyringFactory {
  def id: KeyringId
  def qscd: Boolean
  def name: String
  /**
   * The Keyring is acquired within the caller's Scope, and the only typed failure is
   * InvalidPassword.
   */
  def apply(password: Option[Password]): ZIO[Scope, InvalidPassword.type, Keyring]
  /**
   * Runs checkAvailability, then checkSpecs; both are infallible UIO, so status itself never
   * fails.
   */
  def status: UIO[KeyringFactoryStatus] = for {
    errorMessage <- checkAvailability
    keySpecs <- checkSpecs
  } yield KeyringFactoryStatus(id, name, errorMessage, keySpecs, passwordProtected)
  def passwordProtected: Boolean
  protected def checkAvailability: UIO[Option[String]]
  protected def checkSpecs: UIO[Set[KeySpec]]
}
