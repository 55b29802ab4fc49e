/*
 * Supplies the key store loading step for a base JCE key store provider, always loading the
 * configured store type from no file path with the given password.
 */
package cz.oblelio.crypto.ext.host.worker.jce

import cz.oblelio.crypto.ext.host.model.*
import zio.*

import java.security.Provider

/** Jákákoliv jce keystore s více instancemi podporující totozné operace.
  */
trait SimpleJceKeyStoreProvider(
    keyStoreType: String,
    refine: Task[JceKeyStore] => IO[InvalidPassword.type, JceKeyStore] = _.orDie
) {
  self: BaseJceKeyStoreProvider =>

  /**
   * With the default refine of orDie, every load failure becomes a defect instead of
   * InvalidPassword. Callers needing recoverable password errors must pass their own refine.
   */
  final protected def acquireKeyStore(provider: Provider, password: Option[Password]): IO[InvalidPassword.type, JceKeyStore] =
    JceKeyStore.loadRefined(
      keyStoreType = keyStoreType,
      provider = provider,
      path = None,
      password = password,
      refine = refine
    )
}
