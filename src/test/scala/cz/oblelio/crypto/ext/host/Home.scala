package cz.oblelio.crypto.ext.host

import java.nio.file.{Files, Path}
import java.security.KeyStore

/** A temporary `user.home` for the whole test run, so no test touches the real home. */
object Home {
  val path: Path = Files.createTempDirectory("home")
  java.lang.System.setProperty("user.home", path.toString)
  // where the mywin keyring keeps new keys when LOCALAPPDATA is not set
  Files.createDirectories(path.resolve("AppData/Local"))

  /** An empty password-protected oper.p12, as the user has it before the first key. */
  def withOperP12(password: String): Unit = {
    val file = path.resolve(".config/oblelio/oper.p12")
    if (!Files.exists(file)) {
      Files.createDirectories(file.getParent)
      val ks = KeyStore.getInstance("PKCS12")
      ks.load(null, null)
      val out = Files.newOutputStream(file)
      try ks.store(out, password.toCharArray) finally out.close()
    }
  }
}
