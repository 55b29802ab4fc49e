/*
 * Builds a QSCD, password-protected keyring over a PKCS11 token, using providers from
 * ProIDPlusQProviderFactory. Opening it logs in twice with the same password, once for a default
 * store and once for a signing store, and combines both with a per-fiber selection. Wrong-PIN load
 * failures become InvalidPassword, and any other error ends the fiber as a defect.
 */
package cz.oblelio.crypto.ext.host.worker.jce

import cz.oblelio.crypto.ext.host.model.{InvalidPassword, IssuerConfig, KeyringEntryRepository, KeyringId, Password}
import zio.{FiberRef, IO, Scope, Task, ZIO, ZLayer}

import java.io.IOException
import java.security.{Provider, UnrecoverableKeyException}
import javax.security.auth.login.FailedLoginException

class ProIDPlusQKeyringFactory(issuerConfig: IssuerConfig)
  extends JceKeyringFactory(
    KeyringId("proid+q"),
    "ProID+Q",
    qscd = true,
    passwordProtected = true,
    issuerConfig
  )
{
  val provider = "SunPKCS11"
  val providerFactory = new ProIDPlusQProviderFactory

  override protected def makeEntryRepository(password: Option[Password]): ZIO[Scope, InvalidPassword.type, KeyringEntryRepository] = {
    def makeRepo(password: Option[Password])(prov: Provider): ZIO[Scope, InvalidPassword.type, JceKeyStoreEntryRepository] = {
      JceKeyStore.loadRefined("PKCS11", prov, None, password, refineToInvalidPassword).map((ks) => new JceKeyStoreEntryRepository(ks))
    }
    for {
      // The default store is opened first, so a wrong PIN fails there and the signing login is
      // never attempted.
      defaultKeyStore <- providerFactory.makeProvider(false).flatMap(makeRepo(password))
      signingKeyStore <- providerFactory.makeProvider(true).flatMap(makeRepo(password))
      // The FiberRef starts at the default store, so each fiber keeps its own selection, and a
      // forked fiber inherits its parent's.
      selectedKeyStore <- FiberRef.make(defaultKeyStore)
    } yield
      new SigningSplitEntryRepository(selectedKeyStore, defaultKeyStore, signingKeyStore)
    }

  protected def refineToInvalidPassword(ksLoad: Task[JceKeyStore]): IO[InvalidPassword.type, JceKeyStore] = {
      // A failed login wrapped in an UnrecoverableKeyException
      def hasFailedLoginCause(e: IOException) = e.getCause() match {
        case (ue: UnrecoverableKeyException) =>
          ue.getCause().isInstanceOf[FailedLoginException]
        case _ => false
      }
      ksLoad.refineOrDie{ // A wrong PIN shows up either as a failed login cause or as a CKR_PIN_INCORRECT message
        case (e: IOException) if hasFailedLoginCause(e) => InvalidPassword
        // The Option wrapper covers exceptions whose message is null.
        case (t: Throwable) if Option(t.getMessage()).exists(_.contains("CKR_PIN_INCORRECT")) => InvalidPassword
      }
    }
  /**
   * Availability depends only on the PKCS11 library file existing, not on a token being present.
   */
  override protected def checkAvailability = JceKeyringFactory.ifPathExists(ProIDPlusQProviderFactory.libPath, "PKCS11 knihovny")
  override def toString(): String = "ProIDPlusQWorkerFactory"
}

object ProIDPlusQKeyringFactory {
  /**
   * Requires an IssuerConfig in the environment.
   */
  val layer = ZLayer(
    for {
      issuerConfig <- ZIO.service[IssuerConfig]
    } yield
      new ProIDPlusQKeyringFactory(issuerConfig)
  )
}
