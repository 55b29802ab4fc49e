package cz.oblelio.crypto.ext.host

import cz.oblelio.crypto.ext.host.BrowserMode.*
import cz.oblelio.crypto.ext.host.CommandLine.{base64Lines, cli}
import org.junit.Assert.*
import org.junit.Test

/** The Windows and macOS keyrings on the stand-ins of their OS key stores (stubs/os-keystores.security). */
class OsKeyStoresTest {

  private def requestInstallListSign(keyStoreId: String): Unit = {
    val cert = certified(keyStoreId, "os-key")
    assertTrue(certificates(keyStoreId).exists(c => str(c, "id") == "os-key"))
    val data = "Dobrý den".getBytes("UTF-8")
    assertTrue(Testing.verifies(sign(keyStoreId, "os-key", data), data, cert))
    assertTrue(cli("")("list-certs", keyStoreId)._1.contains("SigningCertificate(os-key,Jan Novák"))
    assertTrue(Testing.verifies(base64Lines(cli("")("sign", keyStoreId, "os-key")._1).head, "Hello world!".getBytes, cert))
  }

  @Test def windowsStore(): Unit = requestInstallListSign("mywin")

  @Test def macOSKeychain(): Unit = requestInstallListSign("osxkeychain")
}
