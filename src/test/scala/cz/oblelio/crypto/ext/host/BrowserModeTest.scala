package cz.oblelio.crypto.ext.host

import cz.oblelio.crypto.ext.host.command.chrome.{ChromeCommandAdapter, ChromeEncoding}
import cz.oblelio.crypto.ext.host.command.cli.CLICommandAdapter
import cz.oblelio.crypto.ext.host.application.KeyringService
import cz.oblelio.crypto.ext.host.command.Reply
import org.junit.Assert.*
import org.junit.Test
import zio.*
import zio.json.*
import zio.json.ast.Json
import zio.stream.{ZSink, ZStream}

import java.security.cert.X509Certificate

/** Browser mode on the `oper` PKCS#12 keyring, through the start's layers and the framed streams. */
object BrowserMode {
  val password = "heslo123"
  Home.withOperP12(password)

  /** The start's layers, built once for the JVM as the program builds them once for its run. */
  lazy val app: ZEnvironment[KeyringService] = Testing.run(Scope.make.flatMap(scope => Main.appLayer.build.provideEnvironment(ZEnvironment(scope))))

  /** Sends the frames, as the browser does, and reads back `replies` framed replies, by id. */
  def session(keyStoreId: String, replies: Int, frames: String*): Map[String, Json.Obj] = {
    val adapter = ChromeCommandAdapter(CLICommandAdapter(FailProcessor))
    val input = ZStream.fromIterable(frames.flatMap(ChromeEncoding.encodeMessage)) ++ ZStream.never
    val out = (ChromeEncoding.inTransducer >>> ZSink.take[String](replies)).ignoreLeftover
    val texts = Testing.run(ZIO.scoped(Queue.unbounded[Reply].flatMap(q =>
      adapter.processCommands(adapter.commandIn(input), adapter.replyOut(out), q))).provideEnvironment(app))
    texts.map(_.fromJson[Json.Obj].toOption.get).map(o => str(o, "id") -> o).toMap
  }

  def one(keyStoreId: String, frame: String): Json.Obj = session(keyStoreId, 1, frame).values.head

  def str(o: Json.Obj, field: String): String = o.get(field).flatMap(_.asString).orNull

  val rsa = """{"RSA":{"size":2048}}"""

  def csrFrame(keyStoreId: String, alias: String, qc: Boolean = false, pwd: String = password, spec: String = rsa): String =
    s"""{"command":"GenerateCSR","id":"c$alias","keyStoreId":"$keyStoreId","password":"$pwd","alias":"$alias","dn":"CN=Jan Novák","spec":$spec,"qc":$qc}"""

  def csr(keyStoreId: String, alias: String, qc: Boolean = false, pwd: String = password, spec: String = rsa): Json.Obj =
    one(keyStoreId, csrFrame(keyStoreId, alias, qc, pwd, spec))

  def install(keyStoreId: String, alias: String, chain: Seq[X509Certificate], pwd: String = password): Json.Obj =
    one(keyStoreId, s"""{"command":"InstallCertificate","id":"i","keyStoreId":"$keyStoreId","password":"$pwd","alias":"$alias","certificates":${chain.map(Testing.pem).toJson}}""")

  /** A new key with a certificate of the test CA installed, as the extension makes one. */
  def certified(keyStoreId: String, alias: String, qc: Boolean = false, pwd: String = password, spec: String = rsa): X509Certificate = {
    val cert = Testing.ca.issue(str(csr(keyStoreId, alias, qc, pwd, spec), "csr"))
    assertEquals(None, install(keyStoreId, alias, Seq(cert, Testing.ca.certificate), pwd).get("code"))
    cert
  }

  def certificates(keyStoreId: String, filter: String = "", pwd: String = password): List[Json.Obj] =
    one(keyStoreId, s"""{"command":"GetSigningCertificates","id":"g","keyStoreId":"$keyStoreId","password":"$pwd"$filter}""")
      .get("certificates").flatMap(_.asArray).get.toList.map(_.asObject.get)

  def sign(keyStoreId: String, alias: String, data: Array[Byte], pwd: String = password): Array[Byte] =
    one(keyStoreId, s"""{"command":"Sign","id":"s","keyStoreId":"$keyStoreId","password":"$pwd","alias":"$alias","data":${data.toJson}}""")
      .get("signature").flatMap(_.as[Array[Byte]].toOption).get
}

class BrowserModeTest {
  import BrowserMode.*

  @Test def helloAndEcho(): Unit = {
    val r = session("", 2, """{"command":"Hello","id":"h"}""", """{"command":"Echo","id":"e","echo":"ahoj"}""")
    assertEquals("0.1.8", str(r("h"), "version"))
    assertEquals("ahoj", str(r("e"), "echo"))
  }

  @Test def listsKeyStores(): Unit = {
    def ids(filter: String) = one("", s"""{"command":"GetKeyStores","id":"k"$filter}""")
      .get("value").flatMap(_.asArray).get.map(_.asObject.get).map(o => str(o, "id") -> o).toMap
    val all = ids("")
    assertEquals(Set("oper", "proid+q", "proid+q-pkcs11", "mywin", "osxkeychain"), all.keySet)
    assertEquals("""{"Available":{}}""", all("oper").get("available").get.toJson)
    assertEquals(Json.Bool(true), all("oper").get("needsPassword").get)
    assertEquals(Set("proid+q", "proid+q-pkcs11"), ids(""","filter":{"QSCD":{}}""").keySet)
    assertEquals(Set("oper"), ids(""","filter":{"Device":{"id":"oper"}}""").keySet)
  }

  @Test def generatesRequest(): Unit = {
    val reply = csr("oper", "request")
    assertEquals("request", str(reply, "alias"))
    assertTrue(str(reply, "csr").startsWith("-----BEGIN CERTIFICATE REQUEST-----"))
    // keys made at once are all kept in the file
    session("oper", 3, csrFrame("oper", "together1"), csrFrame("oper", "together2"),
      """{"command":"GetSigningCertificates","id":"g","keyStoreId":"oper","password":"heslo123"}""")
    for (alias <- List("together1", "together2"))
      assertEquals("Alias již existuje v úložišti", str(csr("oper", alias), "message"))
  }

  @Test def installedCertificateIsListedByIssuer(): Unit = {
    val cert = certified("oper", "installed")
    val listed = certificates("oper").find(c => str(c, "id") == "installed").get
    assertEquals(cert.getSerialNumber.toString, listed.get("serial").get.toString)
    assertEquals("Jan Novák", str(listed, "subjectName"))
    assertTrue(certificates("oper", ""","filter":{"Operator":{}}""").exists(c => str(c, "id") == "installed"))
    assertFalse(certificates("oper", ""","filter":{"Qualified":{}}""").exists(c => str(c, "id") == "installed"))
  }

  @Test def signsDetached(): Unit = {
    val data = "Dobrý den".getBytes("UTF-8")
    for ((alias, spec) <- List("signer" -> rsa, "ec-signer" -> """{"EC":{"curveName":"secp256r1"}}""")) {
      val cert = certified("oper", alias, spec = spec)
      assertTrue(Testing.verifies(sign("oper", alias, data), data, cert))
    }
  }

  @Test def quitEndsSession(): Unit = {
    val adapter = ChromeCommandAdapter(CLICommandAdapter(FailProcessor))
    val input = ZStream.fromIterable(ChromeEncoding.encodeMessage("""{"command":"Quit","id":"q"}""")) ++ ZStream.never
    val out = (ChromeEncoding.inTransducer >>> ZSink.collectAll[String]).ignoreLeftover
    val replies = Testing.run(Queue.unbounded[Reply].flatMap(q => adapter.processCommands(adapter.commandIn(input), adapter.replyOut(out), q))
      .timeoutFail("no end")(30.seconds).provideEnvironment(app))
    assertEquals(Chunk("""{"id":"q"}"""), replies)
  }

  @Test def mistakesAnswerErrorReplies(): Unit = {
    val unreadable = one("", "{nonsense")
    assertEquals(("_", "InvalidInput"), (str(unreadable, "id"), str(unreadable, "code")))
    assertEquals(("InvalidPassword", "Neplatné heslo"), { val r = csr("oper", "x", pwd = "spatne"); (str(r, "code"), str(r, "message")) })
    assertEquals("Úložiště nebylo nalezeno", str(csr("nic", "x"), "message"))
    csr("oper", "twice")
    assertEquals("Alias již existuje v úložišti", str(csr("oper", "twice"), "message"))
    val empty = install("oper", "twice", Nil)
    assertEquals(("InvalidInput", "Sada certifikátů k instalaci byla prázdná"), (str(empty, "code"), str(empty, "message")))
  }
}
