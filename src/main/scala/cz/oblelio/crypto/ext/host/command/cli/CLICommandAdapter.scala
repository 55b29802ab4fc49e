/*
 * Runs a command-line front end that picks a subcommand from the first argument and hands every
 * unknown or empty argument list to the wrapped fallback processor. The keystore commands list
 * keystores, list certificates, generate a CSR or sign a fixed message, and each one that opens a
 * keystore first prompts for a password. They go through KeyringService and wrap failures in a
 * RuntimeException naming the keystore id. The object dump instead loads a PKCS#11 module
 * directly, opens the first slot that holds a token, reads each object's attributes by object
 * class and prints them. Any failure that reaches runArgs becomes a defect through orDie.
 */
package cz.oblelio.crypto.ext.host.command.cli

import cz.oblelio.crypto.ext.host.MainProcessor
import cz.oblelio.crypto.ext.host.application.KeyringService
import cz.oblelio.crypto.ext.host._
import cz.oblelio.crypto.ext.host.model._
import cz.oblelio.crypto.ext.host.services.KeyringFactoryStatus
import org.xipki.pkcs11.wrapper.{AttributeVector, PKCS11Constants, PKCS11Exception, PKCS11Module, PKCS11Token}
import org.xipki.pkcs11.wrapper.PKCS11Constants._
import zio._

import java.io.ByteArrayInputStream
import java.security.cert.{CertificateFactory, X509Certificate}
import java.util.Base64

/**
 * The environment is the fallback's FR plus AppEnv, so either branch of runArgs can run in it.
 */
class CLICommandAdapter[FR](fallback: MainProcessor[FR]) extends MainProcessor[AppEnv with FR] with SelfTests {
  override def runArgs(args: Chunk[String]): URIO[AppEnv with FR, Unit] = {
    // Each command checks the argument count before indexing; when too few are given it prints an
    // error and succeeds. For example, ("new-req", "ks1", "a") has size 3 > 2, and args.lift(3) is
    // None, so qscd is false.
    args.headOption match {
      case (Some("list-keystores")) => listKeyStores
      case (Some("list-certs")) =>
        if (args.size > 1)
          listCertificates(args(1))
        else
          Console.printLineError("specifikujte ID úložiště klíčů")
      case (Some("list-objects")) =>
        if (args.size > 1)
          listObjects(args(1))
        else
          Console.printLineError("specifikujte ID úložiště klíčů")
      case (Some("new-req")) =>
        if (args.size > 2)
          // Only the exact string "true" enables qscd; "TRUE" or "yes" gives false.
          generateKeys(args(1), args(2), args.lift(3).getOrElse("false") == "true")
        else
          Console.printLineError("specifikujte ID úložiště klíčů")
      case (Some("self-tests")) => runSelfTests
      case (Some("sign")) =>
        if (args.size > 2)
          signSomething(args(1), args(2))
        else
          Console.printLineError("specifikujte ID úložiště klíčů")
      case _ => fallback.runArgs(args)
    }
  }.orDie

  /**
   * Trims the input line and turns a blank line into None, so callers pass no password rather than
   * an empty one; a failed read dies.
   */
  private def readPassword(prompt: String): UIO[Option[String]] =
    Console.readLine(prompt).map(_.trim)
      .map(s => Option(s).filter(_.nonEmpty))
      .orDie

  def runSelfTests: Task[Unit] = {
    selfTests
  }

  /**
   * Prints one line per keyring in the order returned, marking it unavailable with its error
   * message when errorMessage is set.
   */
  def listKeyStores: RIO[AppEnv, Unit] = {
    def printInfo(ks: KeyringFactoryStatus): Task[Unit] = {
      val availability = ks.errorMessage match {
        case None => "dostupný"
        case Some(msg) => s"nedostupný [$msg]"
      }
      Console.printLine(s"${ks.id}: (název ${ks.name}) - $availability").unit
    }
    KeyringService
      .keyrings(KeyringFilter.Any)
      .flatMap(ks => ZIO.collectAllDiscard(ks.map(printInfo)))
  }

  /**
   * The Option password is passed on unchanged; every error, including from printing, is rewrapped
   * with the keystore id.
   */
  def listCertificates(id: String): RIO[AppEnv, Unit] = {
    readPassword(s"Heslo pro $id: ")
      .flatMap(password => {
        KeyringService
          .signingCertificates(id, password, SigningFilter.Any)
          .flatMap { certs =>
            ZIO.collectAllDiscard(certs.map(c => Console.printLine(c.toString)))
          }
      })
      .mapError(e => new RuntimeException(s"Chyba při čtení úložiště klíčů $id: $e"))
  }

  def generateKeys(id: String, alias: String, qscd: Boolean): RIO[AppEnv, Unit] = {
    readPassword(s"Heslo pro $id: ")
      .flatMap(password => {
        // The same password is used twice, once for the keystore and once for the key; the key is
        // RSA 2048, and the CSR bytes are printed as one Base64 line.
        KeyringService.generateCSR(id, password, alias, password, KeySpec.RSA(2048, qscd))
          .flatMap { csr =>
            Console.printLine(Base64.getEncoder.encodeToString(csr)).orDie
          }
      })
      .mapError(e => new RuntimeException(s"Chyba při čtení úložiště klíčů $id: $e"))
  }

  def signSomething(id: String, alias: String): RIO[AppEnv, Unit] = {
    readPassword(s"Heslo pro $id: ")
      .flatMap(password => {
        // Signs the bytes of a fixed text encoded with the platform default charset, and prints
        // the signature as Base64.
        KeyringService.sign(id, password, alias, password, "Hello world!".getBytes())
          .flatMap { signature =>
            for {
              printable <- ZIO.attempt(Base64.getEncoder.encodeToString(signature))
              _ <- Console.printLine(printable).orDie
            } yield ()
          }
      })
      .mapError(e => new RuntimeException(s"Chyba při čtení úložiště klíčů $id: $e"))
  }

  def listObjects(id: String): RIO[AppEnv, Unit] = {
    // Certificates are parsed with the X.509 factory from the "BC" provider and printed in full;
    // other objects print their attribute vector. Each is followed by a line of 50 asterisks.
    def printAttr(c: AttributeVector): Task[Unit] = {
      {
        if (c.class_ == CKO_CERTIFICATE) {
          val factory = CertificateFactory.getInstance("X.509", "BC");
          val cert = factory.generateCertificate(new ByteArrayInputStream(c.value)).asInstanceOf[X509Certificate]
          Console.printLine(cert.toString)
        } else {
          Console.printLine(c.toString)
        }
      } <* Console.printLine("*" * 50)
    }
    // the arrays hold the attribute types to read for each object class
    def attrValues(p11token: PKCS11Token, key: Long): AttributeVector = {
      // Reads only the class first, to learn it before choosing which attribute list to fetch.
      p11token.getAttrValues(key, CKA_CLASS).class_ match {
        // Only certificates, public keys and private keys get their full attribute lists; every
        // other class falls through to the four common attributes.
        case CKO_CERTIFICATE => p11token.getAttrValues(key,
          Array(CKA_CLASS, CKA_TOKEN, CKA_PRIVATE, CKA_LABEL, CKA_VALUE, CKA_CERTIFICATE_TYPE, CKA_ISSUER,
            CKA_SERIAL_NUMBER, CKA_TRUSTED, CKA_JAVA_MIDP_SECURITY_DOMAIN, CKA_CHECK_VALUE, CKA_START_DATE,
            CKA_END_DATE, CKA_SUBJECT, CKA_ID, CKA_MODIFIABLE)*)
        case CKO_PUBLIC_KEY => p11token.getAttrValues(key,
          Array(CKA_CLASS, CKA_TOKEN, CKA_PRIVATE, CKA_LABEL, CKA_TRUSTED, CKA_KEY_TYPE, CKA_ID, CKA_ENCRYPT,
            CKA_WRAP, CKA_VERIFY, CKA_VERIFY_RECOVER, CKA_DERIVE, CKA_MODULUS, CKA_MODULUS_BITS,
            CKA_PUBLIC_EXPONENT, CKA_LOCAL, CKA_KEY_GEN_MECHANISM, CKA_MODIFIABLE)*)
        case CKO_PRIVATE_KEY => p11token.getAttrValues(key,
          Array(CKA_CLASS, CKA_TOKEN, CKA_PRIVATE, CKA_LABEL, CKA_KEY_TYPE, CKA_ID, CKA_SENSITIVE, CKA_DECRYPT,
            CKA_UNWRAP, CKA_SIGN, CKA_SIGN_RECOVER, CKA_DERIVE, CKA_MODULUS, CKA_PUBLIC_EXPONENT,
            CKA_EXTRACTABLE, CKA_LOCAL, CKA_NEVER_EXTRACTABLE, CKA_KEY_GEN_MECHANISM, CKA_ALWAYS_SENSITIVE,
            CKA_MODIFIABLE, CKA_ALWAYS_AUTHENTICATE, CKA_WRAP_WITH_TRUSTED)*)
        case _ => p11token.getAttrValues(key,
          CKA_CLASS, CKA_TOKEN, CKA_PRIVATE, CKA_LABEL)
      }
    }
    // The module library path depends on the detected OS.
    def initModule = ZIO.attempt {
      val module = PKCS11Module.getInstance(
        zio.System.os match {
          case zio.System.OS.Windows => "C:/Windows/system32/proidqcm11.dll"
          case zio.System.OS.Mac => "/usr/local/lib/ProIDPlus/libproidqcm11.dylib"
          case zio.System.OS.Unix => "/usr/lib/x86_64-linux-gnu/libproidqcm11.so"
          case _ => "Unknown system type."
        })
      // The module must be initialized before slots can be listed; the keyrings of the start may
      // have initialized the library in this process already.
      try module.initialize()
      catch { case e: PKCS11Exception if e.getErrorCode == PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED => () }
      module
    }

    readPassword(s"Heslo pro $id: ")
      .flatMap(password => {
        initModule
          .flatMap { module =>
            // getSlotList(true) lists only slots with a token present, and the first one is used
            // whatever id was given. A missing slot or token dies, so it skips the mapError below.
            ZIO.fromOption(module.getSlotList(true).headOption)
              .orElseFail(new RuntimeException("No slot found"))
              .orDie.flatMap { slot =>
                ZIO.fromOption(Option(slot.getToken))
                  .orElseFail(new RuntimeException("No token found"))
                  .orDie.flatMap { token =>
                    // The scope runs closeAllSessions after printing even when a step fails; a
                    // failure while closing is logged and ignored.
                    ZIO.scoped(for {
                      // A blank password gives a null PIN; the token's sessions close at the end.
                      p11token <- ZIO.acquireRelease(ZIO.attempt(new PKCS11Token(token, false, password.map(_.toCharArray).orNull)))(
                        t => ZIO.attempt(t.closeAllSessions()).ignoreLogged)
                      // An empty template matches every object the session can see.
                      objects <- ZIO.attempt(p11token.findAllObjects(new AttributeVector())).orDie
                      // Reads attributes for all objects before any printing starts, and a failed
                      // read dies.
                      attrs <- ZIO.foreach(objects)(key => ZIO.attempt(attrValues(p11token, key))).orDie
                      _ <- ZIO.collectAllDiscard(attrs.map(printAttr))
                    } yield ())
                  }
              }
          }
      })
      .mapError(e => new RuntimeException(s"Chyba při čtení úložiště klíčů $id: $e"))
  }

}
