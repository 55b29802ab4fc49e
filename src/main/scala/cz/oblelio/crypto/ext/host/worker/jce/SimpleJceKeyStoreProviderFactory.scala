/*
 * Creates key store providers of one configured type. Each make call runs the provider effect and
 * mixes the simple loader into a base provider that carries the password and protection flag.
 */
package cz.oblelio.crypto.ext.host.worker.jce

import cz.oblelio.crypto.ext.host.model.*
import zio.*

import java.security.Provider

/** Továrna pro jednoduché jce keystore.
  */
class SimpleJceKeyStoreProviderFactory(
    keyStoreType: String,
    provider: UIO[Provider],
    passwordProtected: Boolean,
    refine: Task[JceKeyStore] => IO[InvalidPassword.type, JceKeyStore] = _.orDie
) extends JceKeyStoreProviderFactory {

  override def make(password: Option[Password]): UIO[JceKeyStoreProvider] =
    // The provider effect is evaluated again on every make call rather than once per factory.
    for { provider <- provider } yield new BaseJceKeyStoreProvider(password, provider, passwordProtected) with SimpleJceKeyStoreProvider(keyStoreType, refine)
}
