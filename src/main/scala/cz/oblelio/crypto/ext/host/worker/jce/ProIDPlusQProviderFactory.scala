package cz.oblelio.crypto.ext.host.worker.jce

import zio.{UIO, ZIO}

import java.io.File

/**
 * Poskytuje instanci JCE Provideru pro ProID Plus token
 */
class ProIDPlusQProviderFactory {

  /**
   * Získá instanci Provideru z JCE infrastruktury nebo jí nejprve vytvoří a poté vrátí
   * @param qscd pokud je true tak je vytvořen a vrácen Provider pro QSCD mód, jinak CC mód
   * @return efekt, poskytující instancci Provideru pro ProID Plus
   */
  def makeProvider(qscd: Boolean): UIO[java.security.Provider] =
    // A missing library and a failed lookup both become IllegalStateException, and orDie turns
    // them into a defect, so callers get an effect that cannot fail.
    ProIDPlusQProviderFactory.libPath
      .mapError(t=>new IllegalStateException("PKCS11 knihovna nebyla nalezena: "+t.getMessage))
      .flatMap(maybeLibrary=>
      ZIO.fromOption(maybeLibrary)
        .map(_.getAbsolutePath)
        .mapError(_=>new IllegalStateException("PKCS11 knihovna nebyla nalezena"))
        .flatMap(library=>providerInstance(library, qscd))
    ).orDie

  def providerInstance(library: String, qscd: Boolean) = {
    // Each mode has its own provider name, so QSCD and CC providers can be registered side by
    // side.
    val providerName = if(qscd) "ProIDPlusQ_QC" else "ProIDPlusQ_CC"
    // A provider registered by an earlier call is reused rather than configuring the token again;
    // SunPKCS11 registers it under its name prefixed with "SunPKCS11-".
    ZIO.attempt(Option(java.security.Security.getProvider("SunPKCS11-" + providerName)))
      .someOrElseZIO(
        ZIO.attempt {
          Option(
            java.security.Security.getProvider("SunPKCS11").configure(providerOptions(providerName, library, qscd))
          )
        }.tapSome { case Some(prov) =>
          // Registering the provider lets the lookup above find it by name on later calls.
          ZIO.attempt(java.security.Security.addProvider(prov))
        }.someOrFail(new IllegalStateException("Provider SunPKCS11 nenalezen"))
      )
  }

  /**
   * QSCD mode disables encrypt, decrypt, derive, wrap and unwrap, leaving keys for signing and
   * verifying only. CC mode enables them.
   */
  def providerOptions(name: String, library: String, qscd: Boolean) = if(qscd) {
    s"--\r\nname = $name\r\nlibrary = $library\r\nslot = 0\r\nattributes(*, CKO_PUBLIC_KEY, *) = {\r\n  CKA_TOKEN = true\r\n  CKA_VERIFY = true\r\n  CKA_VERIFY_RECOVER = true\r\n  CKA_ENCRYPT = false\r\n  CKA_DERIVE = false\r\n  CKA_WRAP = false\r\n}\r\nattributes(*, CKO_PRIVATE_KEY, *) = {\r\n  CKA_SENSITIVE = true\r\n  CKA_TOKEN = true\r\n  CKA_PRIVATE = true\r\n  CKA_SIGN = true\r\n  CKA_SIGN_RECOVER = true\r\n  CKA_DECRYPT = false\r\n  CKA_DERIVE = false\r\n  CKA_UNWRAP = false\r\n}"
  } else {
    s"--\r\nname = $name\r\nlibrary = $library\r\nslot = 0\r\nattributes(*, CKO_PUBLIC_KEY, *) = {\r\n        CKA_TOKEN = true\r\n        CKA_VERIFY = true\r\n        CKA_VERIFY_RECOVER = true\r\n        CKA_ENCRYPT = true\r\n        CKA_DERIVE = true\r\n        CKA_WRAP = true\r\n}\r\nattributes(*, CKO_PRIVATE_KEY, *) = {\r\n        CKA_SENSITIVE = true\r\n        CKA_TOKEN = true\r\n        CKA_PRIVATE = true\r\n        CKA_SIGN = true\r\n        CKA_SIGN_RECOVER = true\r\n        CKA_DECRYPT = true\r\n        CKA_DERIVE = true\r\n        CKA_UNWRAP = true\r\n}"
  }
}

object ProIDPlusQProviderFactory {
  /**
   * Efekt, vracející cestu k ProID Plus knihovně pro daný systém. Vrací None pokud na standardním umístění knihovna nebyla nalezena
   */
  val libPath: zio.Task[Option[File]] = {
    val paths = if(zio.System.os == zio.System.OS.Windows) {
      List("C:/Windows/system32/proidqcm11.dll")
    } else if (zio.System.os == zio.System.OS.Mac) {
      List("/usr/local/lib/ProIDPlus/libproidqcm11.dylib")
    } else {
      List("/usr/lib/x86_64-linux-gnu/libproidqcm11.so")
    }
    // A path whose existence check throws is dropped. The first existing path in list order wins,
    // and none gives None.
    ZIO.collectAllSuccesses(paths.map(new File(_)).map(f=>ZIO.attempt(f->f.exists()))).map(
      _.find(_._2).map(_._1)
    )
  }
}
