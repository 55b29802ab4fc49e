/*
 * Builds a file-backed JCE key store provider from a lazily resolved file path and security
 * provider. Any failure while resolving them becomes a defect.
 */
package cz.oblelio.crypto.ext.host.worker.jce

import zio.*
import cz.oblelio.crypto.ext.host.model.{InvalidPassword, Password}

import java.io.{File, IOException}
import java.security.Provider

class P12JceKeyStoreProviderFactory(
  keyStoreType: String,
  provider: UIO[Provider],
  filePath: Task[File],
  create: Boolean = false,
) extends JceKeyStoreProviderFactory:
  override def make(password: Option[Password]): UIO[JceKeyStoreProvider] = (for {
    path <- filePath
    prov <- provider
  } yield new BaseJceKeyStoreProvider(password, prov, true)
    // a wrong password surfaces as an IOException whose message mentions "password"
    with FileBasedKeyStoreProvider(keyStoreType, path, create, _.refineOrDie {
      // A null message counts as no match, so such an IOException is not mapped to
      // InvalidPassword.
      case e: IOException if Option(e.getMessage).exists(_.contains("password")) => InvalidPassword
    })
  ).orDie
