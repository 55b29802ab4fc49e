/*
 * Runs a console self-check of the cryptographic providers in sequence, all sharing one run id
 * taken from the current epoch second through a given. Each check is a task passed to runTest,
 * which prints its name, then "ok" or "failed!", and on failure writes the pretty-printed cause to
 * a log. A failed check does not stop later ones unless writing its log fails. The PKCS12 check
 * saves a BC key store holding a new RSA key to a temp file, then deletes the file.
 */
package cz.oblelio.crypto.ext.host.command.cli
import zio._
import cz.oblelio.crypto.ext.host.model.KeySpec.RSA
import cz.oblelio.crypto.ext.host.worker.jce.{BcJceKeyPairGenerator, ProIDPlusQProviderFactory}

import java.util.concurrent.TimeUnit
import java.security.{KeyPair, KeyStore, Provider, Security}

trait SelfTests {

  type RunId = String

  val selfTests: Task[Unit] = {
    val testAlias = "default"
    val testPassword = "secretpwd"
    for {
      // Because the id has one-second resolution, two runs within the same second produce the same
      // log file names.
      given RunId <- Clock.currentTime(TimeUnit.SECONDS).map(_.toString)
      _ <- runTest("BC provider", "bc",
        ZIO.attempt(java.security.cert.CertificateFactory.getInstance("X.509", "BC")).unit
      )
      _ <- runTest("PKCS12", "pkcs12",
        ZIO.attempt(KeyStore.getInstance("PKCS12", "BC")).flatMap(
          keyStore =>
            for {
              testPath <- ZIO.attempt(
                java.nio.file.Files.createTempFile("cslspec", "p12")
              )
              // prepareKeyStore opens its own store by type and provider name, and the path makes
              // it save that store to disk.
              _ <- TestUtils.prepareKeyStore(
                "PKCS12", "BC", Some(testPath.toAbsolutePath.toString), testAlias, testPassword
              )
              // With ignore, a failed delete does not mark the PKCS12 check as failed.
              _ <- ZIO.attempt(
                java.nio.file.Files.delete(testPath)
              ).ignore
            } yield ()
        )
      )
      // The QC and CC checks differ only in this flag.
      _ <- runTest("ProID+Q QC provider", "proid_qc",
        ProIDPlusQProviderFactory().makeProvider(true).unit
      )
      _ <- runTest("ProID+Q CC provider", "proid_cc",
        ProIDPlusQProviderFactory().makeProvider(false).unit
      )
    } yield ()
  }

  // On failure the cause is written to "<id>-<runId>.log" in the working directory.
  private def runTest(name: String, id: String, t: Task[Unit])(using runId: RunId) =
    Console.print(s"Testing $name ... ").flatMap {
      _ =>
        // foldCauseZIO recovers from both failures and defects, so an exception inside t is
        // reported here instead of ending selfTests.
        t.foldCauseZIO(
          err => Console.printLine("failed!").flatMap {
            _ =>
              ZIO.writeFile(
                java.nio.file.Paths.get("").resolve(s"$id-$runId.log"),
                err.prettyPrint
              ).map(_ => ())
          },
          succ => Console.printLine("ok")
        ).map(_ => ())
    }

}

object TestUtils {
  def prepareKeyStore(
    keyStoreType: String,
    provider: String,
    path: Option[String],
    alias: String,
    pwd: String
  ): ZIO[Any, Throwable, (KeyPair, Provider)] = {
    // The provider must already be registered under this name, since getInstance below also looks
    // it up by name.
    val prov = Security.getProvider(provider)
    val kpGenerator = new BcJceKeyPairGenerator(prov)
    ZIO.attempt {
      KeyStore.getInstance(keyStoreType, provider)
    }.tap {
      // Loading with a null stream initialises an empty store, which setEntry needs.
      ks => ZIO.attempt { ks.load(null, pwd.toCharArray) }
    }.flatMap {
      ks => kpGenerator.generateKeyPair("test", RSA(size = 2048, signing=false)).flatMap {
        keyEntry =>
          ZIO.attempt {
            ks.setEntry(alias, keyEntry, new KeyStore.PasswordProtection(pwd.toCharArray))
          }.flatMap { _ =>
            // With None, the store stays in memory only, and path.get runs only when a path is
            // defined.
            ZIO.when (path.isDefined) {
              val file = path.get
              // The scope closes the output stream after store, including when store fails.
              ZIO.scoped (
                ZIO.fromAutoCloseable(ZIO.attempt(new java.io.FileOutputStream(file))).flatMap {
                  out => ZIO.attemptBlockingIO{ ks.store(out, pwd.toCharArray) }.map(_ => ())
                }
              )
            }.map(_ =>
              (new KeyPair(keyEntry.getCertificate.getPublicKey, keyEntry.getPrivateKey), ks.getProvider))
          }
      }
    }
  }

}
