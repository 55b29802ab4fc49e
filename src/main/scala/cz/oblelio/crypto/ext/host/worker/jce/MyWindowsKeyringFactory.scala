/*
 * Provides a keyring backed by the Windows personal certificate store, which reports itself
 * unavailable on other systems. Opening it builds two key stores inside a scope: a PKCS12 file
 * store under the BC provider, protected by a temporary password from JceTempPasswordProvider, and
 * the SunMSCAPI Windows-My store with no password. Each store is wrapped in a
 * JceKeyStoreEntryRepository, and MyWindowsJceEntryRepository combines the two. The companion
 * layer takes the password provider and IssuerConfig from the environment.
 */
package cz.oblelio.crypto.ext.host.worker.jce

import cz.oblelio.crypto.ext.host.model.*
import zio.{Scope, UIO, ZIO, ZLayer}
import zio.System

class MyWindowsKeyringFactory (
  passwordProvider: JceTempPasswordProvider,
  issuerConfig: IssuerConfig
) extends JceKeyringFactory (
  id = KeyringId("mywin"),
  name = "Úložiště Windows",
  qscd = false,
  passwordProtected = false,
  issuerConfig = issuerConfig
) with EnsureBCProvider {

  /**
   * None means the keyring is available; on any other system the result is a reason string
   * instead.
   */
  override protected def checkAvailability: UIO[Option[String]] = {
    if (System.os.isWindows) {
      ZIO.succeed(None)
    }
    else {
      ZIO.succeed(Some("Dostupný pouze na Windows"))
    }
  }

  /**
   * The password argument is not used here: the temporary store takes its password from
   * passwordProvider, and the Windows store takes none.
   */
  override protected def makeEntryRepository(
    password: Option[Password]
  ): ZIO[Scope, InvalidPassword.type, KeyringEntryRepository] =
    for
      pwd <- passwordProvider.getTempPassword()
      tempProvider <- temporaryP12KeyStoreProviderFactory.make(
        Some(Password(pwd.value)))
      myWinProvider <- myWindowsKeyStoreProviderFactory.make(None)
      tempKeyStore <- tempProvider.makeKeyStore
      myWinKeyStore <- myWinProvider.makeKeyStore
    yield
      MyWindowsJceEntryRepository(
        new JceKeyStoreEntryRepository(tempKeyStore),
        new JceKeyStoreEntryRepository(myWinKeyStore)
      )

  // Temporary P12 store, protected by the temporary password.
  final def temporaryP12KeyStoreProviderFactory = P12JceKeyStoreProviderFactory(
    keyStoreType = "PKCS12",
    provider = "BC",
    filePath = for {
      // The file path is chosen in this order: LOCALAPPDATA plus tmpstore.p12, else user.home plus
      // AppData/Local/tmpstore.p12, else a bare tmpstore.p12 relative to the working directory.
      localAppData <- System.env("LOCALAPPDATA")
      home <- System.property("user.home")
    } yield (
        localAppData.map(pathToAppData =>
          java.nio.file.Path.of(pathToAppData, "tmpstore.p12")
        ) orElse home.map(pathToHome =>
          java.nio.file.Path.of(pathToHome, "AppData", "Local", "tmpstore.p12")
        ) getOrElse java.nio.file.Path.of("tmpstore.p12")
        ).toFile,
    create = true
  )

  final def myWindowsKeyStoreProviderFactory = SimpleJceKeyStoreProviderFactory(
    keyStoreType = "Windows-My",
    provider = "SunMSCAPI",
    passwordProtected = false
  )
}

object MyWindowsKeyringFactory {
  val layer  = ZLayer(
    for {
      tempPasswordProvider <- ZIO.service[JceTempPasswordProvider]
      issuerConfig <- ZIO.service[IssuerConfig]
    } yield MyWindowsKeyringFactory(
      passwordProvider = tempPasswordProvider,
      issuerConfig = issuerConfig
    )
  )
}
