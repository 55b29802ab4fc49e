package cz.oblelio.crypto.ext.host

import cz.oblelio.crypto.ext.host.BrowserMode.*
import cz.oblelio.crypto.ext.host.CommandLine.{base64Lines, cli}
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import org.junit.Assert.*
import org.junit.Test
import zio.json.*

/** The card keyrings on the SoftHSM2 stand-in (stubs/softhsm-card.sh), a fresh token for each class. */
object Card {
  val pin = "1234"
  private var wrongPin: Option[String] = None

  /** A fresh token, then a wrong PIN tried before any good one: a login holds for the JVM. */
  def wrongPinCode(keyStoreId: String): String = synchronized {
    wrongPin.getOrElse {
      assertEquals(0, ProcessBuilder("bash", "stubs/softhsm-card.sh").inheritIO().start().waitFor())
      val reply = one(keyStoreId, s"""{"command":"GetSigningCertificates","id":"g","keyStoreId":"$keyStoreId","password":"9999"}""")
      wrongPin = Some(str(reply, "code"))
      wrongPin.get
    }
  }
}

abstract class CardKeyringTest(keyStoreId: String) {
  import Card.pin
  private val wrongPinCode = Card.wrongPinCode(keyStoreId)

  @Test def wrongPinIsRefused(): Unit = assertEquals("InvalidPassword", wrongPinCode)

  @Test def isAvailable(): Unit = {
    val stores = one("", s"""{"command":"GetKeyStores","id":"k","filter":{"Device":{"id":"$keyStoreId"}}}""")
    val listed = stores.get("value").flatMap(_.asArray).get.map(_.asObject.get)
    assertEquals(1, listed.size)
    assertEquals("""{"Available":{}}""", listed.head.get("available").get.toJson)
  }

  @Test def generatesRequests(): Unit =
    for (qc <- List(false, true))
      assertTrue(str(csr(keyStoreId, s"request-$qc", qc, pin), "csr").startsWith("-----BEGIN CERTIFICATE REQUEST-----"))

  @Test def installedCertificateIsListed(): Unit = {
    val cert = certified(keyStoreId, "installed", qc = true, pwd = pin)
    val listed = certificates(keyStoreId, pwd = pin).find(c => str(c, "id") == "installed").get
    assertEquals(cert.getSerialNumber.toString, listed.get("serial").get.toString)
  }

  @Test def signsDetached(): Unit = {
    val cert = certified(keyStoreId, "signer", pwd = pin)
    val data = "Dobrý den".getBytes("UTF-8")
    assertTrue(Testing.verifies(sign(keyStoreId, "signer", data, pin), data, cert))
  }

  @Test def commandLine(): Unit = {
    PKCS10CertificationRequest(base64Lines(cli(pin)("new-req", keyStoreId, "cli-request")._1).head)
    val cert = certified(keyStoreId, "cli-signer", pwd = pin)
    assertTrue(cli(pin)("list-certs", keyStoreId)._1.contains("SigningCertificate(cli-signer,Jan Novák,OpereID Test CA"))
    assertTrue(Testing.verifies(base64Lines(cli(pin)("sign", keyStoreId, "cli-signer")._1).head, "Hello world!".getBytes, cert))
  }
}

/** JDK SunPKCS11. */
class ProIDPlusQTest extends CardKeyringTest("proid+q") {

  @Test def listsCardObjects(): Unit = {
    certified("proid+q", "object", pwd = Card.pin)
    val out = cli(Card.pin)("list-objects", "proid+q")._1
    assertTrue(out, out.contains("CKO_PRIVATE_KEY") && out.contains("SubjectDN: CN=Jan Novák"))
  }

  @Test def selfTestsFindTheCard(): Unit = {
    val out = cli()("self-tests")._1
    assertTrue(out, out.contains("Testing ProID+Q QC provider ... ok\nTesting ProID+Q CC provider ... ok"))
  }
}

/** The PKCS#11 module keyring, through the xipki wrapper. */
class PKCS11ModuleTest extends CardKeyringTest("proid+q-pkcs11")
