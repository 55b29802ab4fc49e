package cz.oblelio.crypto.ext.host

import cz.oblelio.crypto.ext.host.command.*
import cz.oblelio.crypto.ext.host.command.KeyGenSpecFilter.*
import cz.oblelio.crypto.ext.host.command.chrome.ChromeEncoding
import org.junit.Assert.*
import org.junit.Test
import zio.*
import zio.json.*
import zio.stream.ZStream

class RulesTest {

  @Test def keyGenSpecFilterStringsRoundTrip(): Unit = {
    for (s <- List("only-rsa", "only-ec", "all", "min-bit-security:128", "rsa:3072", "secp384r1"))
      assertEquals(s, KeyGenSpecFilter.toString(fromString(s).get))
    assertEquals(None, fromString("min-bit-security:x"))
    assertEquals(None, fromString("rsa:1024"))
  }

  @Test def minBitSecurityRatesKnownSpecsOnly(): Unit = {
    assertTrue(matches(MinBitSecurity(128), KeyGenSpec.RSA(3072)))
    assertFalse(matches(MinBitSecurity(128), KeyGenSpec.RSA(2048)))
    assertTrue(matches(MinBitSecurity(192), KeyGenSpec.EC("secp384r1")))
    assertFalse(matches(MinBitSecurity(0), KeyGenSpec.RSA(1024)))
  }

  @Test def missingFilterMeansRsa2048(): Unit = {
    val specs: Set[KeyGenSpec] = Set(KeyGenSpec.RSA(2048), KeyGenSpec.RSA(4096), KeyGenSpec.EC("secp256r1"))
    assertEquals(Set(KeyGenSpec.RSA(2048)), filterSpecs(specs, None))
    assertEquals(specs, filterSpecs(specs, Some(All)))
    assertEquals(Some(KeyGenSpec.RSA(2048)), exactSpecIfSupported(specs, None))
    assertEquals(None, exactSpecIfSupported(Set(KeyGenSpec.RSA(2048)), Some(Exact(KeyGenSpec.RSA(3072)))))
    assertEquals(None, exactSpecIfSupported(specs, Some(OnlyRSA)))
  }

  private def frames(chunks: Chunk[Byte]*): Chunk[String] =
    Testing.run(ZStream.fromChunks(chunks*).via(ChromeEncoding.inTransducer).runCollect)

  @Test def frameSplitOverChunks(): Unit = {
    val bytes = Chunk.fromArray(ChromeEncoding.encodeMessage("""{"a":"žluťoučký"}"""))
    val (a, rest) = bytes.splitAt(2)
    val (b, c) = rest.splitAt(5)
    assertEquals(Chunk("""{"a":"žluťoučký"}"""), frames(a, b, c))
  }

  @Test def twoFramesInOneChunk(): Unit = {
    val bytes = Chunk.fromArray(ChromeEncoding.encodeMessage("one") ++ ChromeEncoding.encodeMessage("two"))
    assertEquals(Chunk("one", "two"), frames(bytes))
  }

  @Test def decodesCommands(): Unit = {
    assertEquals(Right(GetKeyStores("1", KeyStoreFilter.All)), """{"command":"GetKeyStores","id":"1"}""".fromJson[Command])
    val pem = Testing.pem(Testing.ca.certificate)
    val json = s"""{"command":"InstallCertificate","id":"2","keyStoreId":"oper","alias":"a","certificates":[${pem.toJson}]}"""
    json.fromJson[Command] match {
      case Right(InstallCertificate("2", "oper", None, "a", Seq(cert))) => assertEquals(Testing.ca.certificate, cert)
      case other => fail(other.toString)
    }
    assertTrue("""{"command":"Nope","id":"3"}""".fromJson[Command].isLeft)
  }

  @Test def encodesErrorReply(): Unit = {
    val reply: Reply = Reply.errorReply(Echo("7", "x"), "Neplatné heslo", ErrorReply.Code.InvalidPassword, None)
    val json = reply.toJson.fromJson[zio.json.ast.Json.Obj].toOption.get
    assertEquals(Some("7"), json.get("id").flatMap(_.asString))
    assertEquals(Some("Neplatné heslo"), json.get("message").flatMap(_.asString))
  }
}
