/*
 * Supplies keyring passwords and per-key passwords as ZIO services, where None means no password
 * is available. The companion accessors take the service from the ZIO environment and delegate to
 * it. The constant and empty implementations ignore the id they get and return a fixed value, and
 * each one comes with a layer for wiring.
 */
package cz.oblelio.crypto.ext.host.worker.jce

import cz.oblelio.crypto.ext.host.model.{KeyId, Password, KeyPassword, KeyringId}
import zio.*

trait PasswordProvider:
  def getPassword(id: KeyringId): UIO[Option[Password]]
object PasswordProvider:
  def getPassword(id: KeyringId): RIO[PasswordProvider, Option[Password]]
    = ZIO.serviceWithZIO[PasswordProvider](_.getPassword(id))

trait KeyPasswordProvider:
  def getKeyPassword(alias: KeyId): UIO[Option[KeyPassword]]
object KeyPasswordProvider:
  def getKeyPassword(alias: KeyId): URIO[KeyPasswordProvider, Option[KeyPassword]]
    = ZIO.serviceWithZIO[KeyPasswordProvider](_.getKeyPassword(alias))

class ConstantKeyPasswordProvider(keyPassword: Option[KeyPassword]) extends KeyPasswordProvider:
  /**
   * Returns the same value for every alias, so all keys share one password or none.
   */
  override def getKeyPassword(alias: KeyId): UIO[Option[KeyPassword]] = ZIO.succeed(keyPassword)
object ConstantKeyPasswordProvider:
  def layer(keyPassword: Option[KeyPassword]): ULayer[ConstantKeyPasswordProvider] = ZLayer.succeed(ConstantKeyPasswordProvider(keyPassword))

class ConstantPasswordProvider(password: Option[Password]) extends PasswordProvider:
  /**
   * Ignores the keyring id and returns the same password for every keyring.
   */
  override def getPassword(alias: KeyringId): UIO[Option[Password]] = ZIO.succeed(password)
object ConstantPasswordProvider:
  def layer(password: Option[Password], keyPassword: Option[KeyPassword]): ULayer[ConstantPasswordProvider] = ZLayer.succeed(ConstantPasswordProvider(password))

/** provides no password (None instead of a password) */
class EmptyPasswordProvider extends PasswordProvider, KeyPasswordProvider:
  def getPassword(alias: KeyringId): UIO[Option[Password]] = ZIO.succeed(None)
  def getKeyPassword(alias: KeyId): UIO[Option[KeyPassword]] = ZIO.succeed(None)
object EmptyPasswordProvider:
  /**
   * One shared instance, built when the object is initialised, answers both password lookups with
   * None.
   */
  val layer: ULayer[EmptyPasswordProvider] = ZLayer.succeed(new EmptyPasswordProvider)
