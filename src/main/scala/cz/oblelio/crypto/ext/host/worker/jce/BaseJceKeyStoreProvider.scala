package cz.oblelio.crypto.ext.host.worker.jce

import cz.oblelio.crypto.ext.host.model._
import zio._

import java.security.Provider

/** Base implementation of [[JceKeyStoreProvider]] that handles password protection
  * and acts as a ZIO [[ZIO.AcquireRelease]] resource.
  *
  * @param password password-protected key store if defined
  * @param provider the JCE provider
  * @param passwordProtected whether this key store is password-protected.
  */
abstract class BaseJceKeyStoreProvider(
    password: Option[Password],
    val provider: Provider,
    override val passwordProtected: Boolean
) extends JceKeyStoreProvider {
  /**
   * All three generators use the same JCE provider as the key store, so keys and signatures come
   * from one provider.
   */
  override val keyPairGenerator: JceKeyPairGenerator = new BcJceKeyPairGenerator(provider)

  override val certificationRequestGenerator: JceCertificationRequestGenerator =
    new BcJceCertificationRequestGenerator(provider)

  override val signatureGenerator: JceSignatureGenerator = new BcJceSignatureGenerator(provider)

  /** Load a new [[JceKeyStore]] during the acquire phase of [[ZIO.acquireRelease]]. */
  protected def acquireKeyStore(
      provider: Provider,
      password: Option[Password]
  ): IO[InvalidPassword.type, JceKeyStore]

  /** Release held resources allocated in [[acquireKeyStore]] during the release phase of [[ZIO.acquireRelease]]. */
  protected def releaseKeyStore(password: Option[Password])(keyStore: JceKeyStore): UIO[Unit] = ZIO.unit

  /** Acquire a [[JceKeyStore]] as a scoped ZIO resource.
    * Raises [[InvalidPassword]] if the password is incorrect.
    */
  override def makeKeyStore: ZIO[Scope, InvalidPassword.type, JceKeyStore] = ZIO.acquireRelease(
    acquireKeyStore(provider, password)
  ) { (keyStore: JceKeyStore) =>
    // Runs when the enclosing Scope closes, including on failure or interruption, and gets the
    // same password used to acquire. By default it releases nothing.
    releaseKeyStore(password)(keyStore)
  }
}
