// Stand-ins for the OS key stores that this machine lacks, not part of the product: the Windows
// certificate store (JCE provider SunMSCAPI, key store Windows-My) and the macOS keychain (provider
// Apple, key store KeychainStore). They are registered only through stubs/os-keystores.security.
// Like the OS stores, their entries outlive a run: each store is a PKCS#12 file (Bouncy Castle) in
// the folder named by the system property os.keystores.dir, by default ~/.config/oblelio/os-keystores.
// Key generation and signing, which the keyrings ask of the same provider, are Bouncy Castle's.
package stubs

import org.bouncycastle.jce.provider.BouncyCastleProvider

import java.io.{InputStream, OutputStream}
import java.nio.file.{Files, Path}
import java.security.cert.Certificate
import java.security.{Key, KeyStore, KeyStoreSpi, Provider}
import java.util.Date

/** A key store kept in a file, written on every change as the OS stores are. */
class FileKeyStoreSpi(name: String) extends KeyStoreSpi:
  private val store = KeyStore.getInstance("PKCS12", FileKeyStoreSpi.bc)
  private val secret = "os-keystore".toCharArray

  private def file: Path =
    val home = Path.of(System.getProperty("user.home"), ".config", "oblelio", "os-keystores").toString
    Path.of(System.getProperty("os.keystores.dir", home), s"$name.p12")

  private def save(): Unit =
    Files.createDirectories(file.getParent)
    val out = Files.newOutputStream(file)
    try store.store(out, secret) finally out.close()

  def engineLoad(stream: InputStream, password: Array[Char]): Unit =
    if Files.exists(file) then
      val in = Files.newInputStream(file)
      try store.load(in, secret) finally in.close()
    else store.load(null, null)

  def engineStore(stream: OutputStream, password: Array[Char]): Unit = save()
  def engineSetKeyEntry(alias: String, key: Key, password: Array[Char], chain: Array[Certificate]): Unit =
    { store.setKeyEntry(alias, key, password, chain); save() }
  def engineSetKeyEntry(alias: String, key: Array[Byte], chain: Array[Certificate]): Unit =
    { store.setKeyEntry(alias, key, chain); save() }
  def engineSetCertificateEntry(alias: String, cert: Certificate): Unit = { store.setCertificateEntry(alias, cert); save() }
  def engineDeleteEntry(alias: String): Unit = { store.deleteEntry(alias); save() }
  def engineGetKey(alias: String, password: Array[Char]): Key = store.getKey(alias, password)
  def engineGetCertificateChain(alias: String): Array[Certificate] = store.getCertificateChain(alias)
  def engineGetCertificate(alias: String): Certificate = store.getCertificate(alias)
  def engineGetCreationDate(alias: String): Date = store.getCreationDate(alias)
  def engineAliases(): java.util.Enumeration[String] = store.aliases()
  def engineContainsAlias(alias: String): Boolean = store.containsAlias(alias)
  def engineSize(): Int = store.size()
  def engineIsKeyEntry(alias: String): Boolean = store.isKeyEntry(alias)
  def engineIsCertificateEntry(alias: String): Boolean = store.isCertificateEntry(alias)
  def engineGetCertificateAlias(cert: Certificate): String = store.getCertificateAlias(cert)

object FileKeyStoreSpi:
  val bc = new BouncyCastleProvider

class WindowsMyKeyStore extends FileKeyStoreSpi("Windows-My")
class KeychainStore extends FileKeyStoreSpi("KeychainStore")

/** A provider of one key store type, with Bouncy Castle's RSA key generation and signatures. */
abstract class OsKeyStoreProvider(name: String, keyStoreType: String, spi: Class[?]) extends Provider(name, "1.0", s"Stand-in: $keyStoreType"):
  private val rsa = "org.bouncycastle.jcajce.provider.asymmetric.rsa."
  put(s"KeyStore.$keyStoreType", spi.getName)
  put("KeyPairGenerator.RSA", rsa + "KeyPairGeneratorSpi")
  put("Signature.SHA256withRSA", rsa + "DigestSignatureSpi$SHA256")
  put("Signature.SHA384withRSA", rsa + "DigestSignatureSpi$SHA384")

class SunMSCAPIStandIn extends OsKeyStoreProvider("SunMSCAPI", "Windows-My", classOf[WindowsMyKeyStore])
class AppleStandIn extends OsKeyStoreProvider("Apple", "KeychainStore", classOf[KeychainStore])
