/*
 * Gives scoped access to a JceKeyStore. makeKeyStore builds an initialized store inside a Scope,
 * and the helpers wrap it in ZIO.scoped so the store lives only while the given effect runs. Each
 * helper call builds its own store and adds InvalidPassword to the error type.
 */
package cz.oblelio.crypto.ext.host.worker.jce

import cz.oblelio.crypto.ext.host.model.{EntryNotFound, InvalidPassword, KeyId, KeyPassword, KeyringEntry}
import zio.{IO, Scope, ZIO}

import java.security.KeyStore.PrivateKeyEntry

trait JceKeyStoreProvider extends JceProviderServices:

  def passwordProtected : Boolean
  /**
   * Create managed instance of initialized KeyStore. Fails with InvalidPassword if keyStorePassword is not valid.
   */
  def makeKeyStore: ZIO[Scope, InvalidPassword.type, JceKeyStore]

  def withKeyStore[R, E, T](f: JceKeyStore => ZIO[R, E, T]): ZIO[R, InvalidPassword.type | E, T] =
    ZIO.scoped[R](makeKeyStore.flatMap(f))

  /**
   * An absent private key entry becomes EntryNotFound before f runs.
   */
  def withPrivateKeyEntry[R, E, T](id: KeyId, password: Option[KeyPassword])
                     (f: PrivateKeyEntry => ZIO[R, E, T]): ZIO[R, EntryNotFound.type | InvalidPassword.type | E, T] = {
    withKeyStore(keyStore =>
      keyStore
        .getPrivateKeyEntry(id, password)
        .someOrFail(EntryNotFound)
        .flatMap(f))
  }

  def keyringEntry(id: KeyId): IO[InvalidPassword.type, Option[KeyringEntry]] =
    withKeyStore(keyStore => keyStore.getKeyringEntry(id))
