package cz.oblelio.crypto.ext.host

import cz.oblelio.crypto.ext.host.command.cli.CLICommandAdapter
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import org.junit.Assert.*
import org.junit.Test
import zio.*

import java.io.{EOFException, IOException}
import java.util.Base64

/** The command line, through the start's layers, with the password typed on stdin. */
object CommandLine {
  Home.withOperP12(BrowserMode.password)

  /** A terminal: the lines typed in, and what is printed on stdout and stderr. */
  class Terminal(input: List[String]) extends Console {
    val out, err = StringBuilder()
    private val typed = input.iterator
    def print(line: => Any)(implicit trace: Trace): IO[IOException, Unit] = ZIO.succeed(out.append(line)).unit
    def printError(line: => Any)(implicit trace: Trace): IO[IOException, Unit] = ZIO.succeed(err.append(line)).unit
    def printLine(line: => Any)(implicit trace: Trace): IO[IOException, Unit] = print(s"$line\n")
    def printLineError(line: => Any)(implicit trace: Trace): IO[IOException, Unit] = printError(s"$line\n")
    def readLine(implicit trace: Trace): IO[IOException, String] =
      if typed.hasNext then ZIO.succeed(typed.next()) else ZIO.fail(EOFException())
  }

  /** Runs the command words; gives stdout and stderr as printed. */
  def cli(input: String*)(args: String*): (String, String) = {
    val terminal = Terminal(input.toList)
    Testing.run(ZIO.withConsole(terminal)(CLICommandAdapter(FailProcessor).runArgs(Chunk.fromIterable(args)))
      .provideEnvironment(BrowserMode.app))
    (terminal.out.toString, terminal.err.toString)
  }

  def base64Lines(out: String): List[Array[Byte]] =
    out.linesIterator.map(_.replace("Heslo pro ", "").dropWhile(_ != ' ').trim).filter(_.nonEmpty).map(Base64.getDecoder.decode).toList
}

class CommandLineTest {
  import CommandLine.*

  @Test def listsKeyStores(): Unit = {
    val out = cli()("list-keystores")._1
    assertTrue(out, out.contains("oper: (název Oper PKCS 12) - dostupný"))
    assertTrue(out, out.contains("mywin: (název Úložiště Windows) - nedostupný [Dostupný pouze na Windows]"))
    assertEquals(5, out.linesIterator.size)
  }

  @Test def listsCertificates(): Unit = {
    val cert = BrowserMode.certified("oper", "cli-listed")
    val out = cli(BrowserMode.password)("list-certs", "oper")._1
    assertTrue(out, out.contains(s"SigningCertificate(cli-listed,Jan Novák,OpereID Test CA"))
    val wrong = assertThrows(classOf[Throwable], () => cli("spatne")("list-certs", "oper"))
    assertTrue(wrong.getMessage, wrong.getMessage.contains("Chyba při čtení úložiště klíčů oper: InvalidPassword"))
  }

  @Test def makesKeyAndPrintsRequest(): Unit = {
    val out = cli(BrowserMode.password)("new-req", "oper", "cli-request", "true")._1
    val p10 = PKCS10CertificationRequest(base64Lines(out).head)
    assertEquals("CN=cli-request-placeholder", p10.getSubject.toString)
  }

  @Test def signsHelloWorld(): Unit = {
    val cert = BrowserMode.certified("oper", "cli-signer")
    val out = cli(BrowserMode.password)("sign", "oper", "cli-signer")._1
    assertTrue(Testing.verifies(base64Lines(out).head, "Hello world!".getBytes, cert))
  }

  @Test def runsSelfTests(): Unit = {
    val out = cli()("self-tests")._1
    assertTrue(out, out.contains("Testing BC provider ... ok"))
    assertTrue(out, out.contains("Testing PKCS12 ... ok"))
  }

  @Test def missingArgumentsAndUnknownWords(): Unit = {
    for (args <- List(List("list-certs"), List("list-objects"), List("new-req", "oper"), List("sign", "oper")))
      assertEquals("specifikujte ID úložiště klíčů\n", cli()(args*)._2)
    assertEquals("neznámý příkaz nic\n", cli()("nic", "oper")._2)
  }
}
