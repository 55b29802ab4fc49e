/*
 * Builds a keyring entry repository for a JCE keyring. It asks the injected factory for a key
 * store provider bound to the password, loads that provider's key store and wraps it.
 */
package cz.oblelio.crypto.ext.host.worker.jce

import cz.oblelio.crypto.ext.host.model.*
import zio.*

/** Jednoduchá repository načítající data přímo z KeyStore.
  */
trait SimpleJceEntryRepositoryFactory {
  this: JceKeyringFactory =>

  override protected def makeEntryRepository(password: Option[Password]): ZIO[Scope, InvalidPassword.type, KeyringEntryRepository] =
    for {
      // A wrong password surfaces here or in the next step as InvalidPassword. The scope passed in
      // governs how long the acquired key store lives.
      keyStoreProvider <- keyStoreProviderFactory.make(password)
      keyStore <- keyStoreProvider.makeKeyStore
    } yield JceKeyStoreEntryRepository(keyStore)

  protected def keyStoreProviderFactory: JceKeyStoreProviderFactory
}
