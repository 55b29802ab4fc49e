/*
 * Sets up a password-protected, non-QSCD keyring backed by a PKCS12 file read through the BC
 * provider; subclasses only supply the file path.
 */
package cz.oblelio.crypto.ext.host.worker.jce

import cz.oblelio.crypto.ext.host.model.{IssuerConfig, KeyringId}
import zio.{Task, ZIO}

import java.io.File

abstract class P12KeyringFactory(
  id: KeyringId,
  name: String,
  issuerConfig: IssuerConfig,
  create: Boolean = false,
) extends JceKeyringFactory(
  id,
  name,
  qscd = false,
  passwordProtected = true,
  issuerConfig
)
  with SimpleJceEntryRepositoryFactory
{
  protected def path: Task[File]
  /**
   * When create is set the file may not exist yet, so the path check is skipped.
   */
  override protected def checkAvailability = if(create) ZIO.succeed(None) else JceKeyringFactory.ifPathExists(path.asSome, "PKCS12")
  final override protected def keyStoreProviderFactory: JceKeyStoreProviderFactory =
    new P12JceKeyStoreProviderFactory("PKCS12", "BC", path, create)
}
