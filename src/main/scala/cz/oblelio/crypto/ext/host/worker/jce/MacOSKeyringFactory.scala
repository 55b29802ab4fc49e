/*
 * Builds a JCE keyring factory over the KeychainStore key store of the Apple provider. It reports
 * itself unavailable on systems other than Mac, and is supplied as a ZIO layer that needs only
 * IssuerConfig.
 */
package cz.oblelio.crypto.ext.host.worker.jce

import cz.oblelio.crypto.ext.host.model._
import zio.{System, UIO, ZIO, ZLayer}

/**
 * KeyringFactory pro Mac OS X
 */
class MacOSKeyringFactory(
  issuerConfig: IssuerConfig
) extends JceKeyringFactory(
  KeyringId("osxkeychain"),
  "Mac OS Klíčenka",
  false,
  false,
  issuerConfig
)
  with SimpleJceEntryRepositoryFactory {

  override protected def checkAvailability: UIO[Option[String]] = {
    // None means the keyring is available; on any other system, the Some carries the reason text
    // instead.
    if (System.os.isMac) ZIO.succeed(None)
    else ZIO.succeed(Some("Dostupný pouze na Mac OS X"))
  }

  // "Apple" se na provider převede přes given stringToSecurityProviderFactory
  override protected final def keyStoreProviderFactory: JceKeyStoreProviderFactory =
    new SimpleJceKeyStoreProviderFactory("KeychainStore", "Apple", false)

  override def toString = "MacOSWorkerFactory"
}

object MacOSKeyringFactory {
  /**
   * The layer only reads IssuerConfig from the environment, so it cannot fail.
   */
  val layer: ZLayer[IssuerConfig, Nothing, MacOSKeyringFactory] = ZLayer {
    for {
      issuerConfig <- ZIO.service[IssuerConfig]
    } yield new MacOSKeyringFactory(issuerConfig)
  }
}
