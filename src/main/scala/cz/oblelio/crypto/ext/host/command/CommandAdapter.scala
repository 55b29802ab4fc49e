/*
 * Translates host protocol commands into calls on KeyringService and turns the results back into
 * protocol replies. processCommand is the entry point. It runs process and converts any
 * KeyringError through replyForError into an ErrorReply with a Czech message and a code, so its
 * effect has no typed error. process dispatches on the command type and uses the private helpers
 * to convert filters, key specs, certificate chains and keyring and certificate records between
 * protocol and model types. CSRs returned by the service are turned into PEM text by p10ToPEM
 * before they are replied.
 */
package cz.oblelio.crypto.ext.host.command

import cz.oblelio.crypto.ext.host.application.KeyringService
import cz.oblelio.crypto.ext.host.model.{
  EntryAlreadyExists,
  EntryNotFound,
  InvalidPassword,
  InvalidSpec,
  KeyringError,
  KeyringFilter,
  KeyringId,
  KeyringNotFound,
  SigningFilter,
  UnusableEntry
}
import cz.oblelio.crypto.ext.host.*
import cz.oblelio.crypto.ext.host.command.Reply.errorReply
import cz.oblelio.crypto.ext.host.services.KeyringFactoryStatus
import org.bouncycastle.openssl.jcajce.JcaPEMWriter
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest
import zio.{NonEmptyChunk, UIO, URIO, ZIO}

import java.io.StringWriter

object CommandAdapter {

  def processCommand(command: Command): URIO[KeyringService, Reply] = {
    def rep(msg: String, code: ErrorReply.Code): ErrorReply =
      errorReply(command, msg, code, None)

    // Each KeyringError is mapped inside ZIO.succeed, so the resulting effect cannot fail with a
    // KeyringError and always yields a Reply for the same command.
    process(command).catchAll { e =>
      ZIO.succeed {
        val (msg, code) = replyForError(e)
        rep(msg, code)
      }
    }
  }

  def process(command: Command): ZIO[KeyringService, KeyringError, Reply] =
    command match {
      case Echo(id, echo) => ZIO.succeed(EchoReply(id, echo))
      // Hello answers with the build version taken from BuildInfo.
      case Hello(id)      => ZIO.succeed(HelloReply(id, BuildInfo.version))

      case GetKeyStores(id, filter) =>
        for {
          st <- KeyringService.keyrings(filter = ksFilterToKrFilter(filter))
        } yield KeyStores(id, st.map(keyringFactoryStatusToKeyStoreConfig))

      case GetSigningCertificates(id, keyStoreId, password, filter) =>
        KeyringService
          .signingCertificates(keyStoreId, password, ksFilterToSigningFilter(filter))
          .map { sc =>
            SigningCertificates(id, keyStoreId, certificates = sc.map(scToSigningCertificate))
          }

      // The protocol key spec maps one-to-one onto the model spec, and the qc flag from the
      // command is attached in both the EC and the RSA branch.
      case GenerateCSR(id, keyStoreId, password, alias, dn, spec, qc) =>
        val keySpec = spec match {
          case KeyGenSpec.EC(name)  => model.KeySpec.EC(name, qc)
          case KeyGenSpec.RSA(bits) => model.KeySpec.RSA(bits, qc)
        }

        KeyringService
          .generateCSR(keyStoreId, password, alias, None, keySpec)
          .flatMap(p10ToPEM)
          .map { pem =>
            CSR(id, keyStoreId, alias, csr = pem)
          }

      case Sign(id, keyStoreId, password, alias, data) =>
        for {
          signature <- KeyringService
            .sign(keyStoreId, password, alias, None, data)
        } yield Signature(id, keyStoreId, alias, signature)

      // Certificates are passed to the service in their encoded form, and the order of the chain
      // is kept: the first certificate becomes the head of the NonEmptyChunk.
      case c @ InstallCertificate(id, keyStoreId, password, alias, certificates) =>
        val chain = certificates.map(_.getEncoded)
        chain match {
          case head +: tail =>
            KeyringService
              .installCertificates(keyStoreId, password, alias, None, NonEmptyChunk(head, tail: _*))
              .map { _ =>
                Done(id)
              }
          // An empty chain never reaches the service. It yields an InvalidInput ErrorReply as a
          // successful value, not as a KeyringError.
          case _ =>
            ZIO.succeed(
              errorReply(
                c,
                "Sada certifikátů k instalaci byla prázdná",
                ErrorReply.Code.InvalidInput,
                None
              )
            )
        }
      case Quit(id) => ZIO.succeed(Done(id))
    }

  /**
   * Only QSCD and Device narrow the keyring set. For example, Device("x") becomes
   * ById(KeyringId("x")), while All, Operator, Qualified and Commercial all become Any.
   */
  private def ksFilterToKrFilter(filter: KeyStoreFilter): KeyringFilter = filter match {
    case KeyStoreFilter.All        => KeyringFilter.Any
    case KeyStoreFilter.Operator   => KeyringFilter.Any
    case KeyStoreFilter.Qualified  => KeyringFilter.Any
    case KeyStoreFilter.QSCD       => KeyringFilter.AnyQSCD
    case KeyStoreFilter.Commercial => KeyringFilter.Any
    case KeyStoreFilter.Device(id) => KeyringFilter.ById(KeyringId(id))
  }

  /**
   * This mapping differs from ksFilterToKrFilter: only All maps to Any and Operator to Operator,
   * and every other case selects Client, with the Device id ignored here.
   */
  private def ksFilterToSigningFilter(filter: KeyStoreFilter): SigningFilter = filter match {
    case KeyStoreFilter.All        => SigningFilter.Any
    case KeyStoreFilter.Operator   => SigningFilter.Operator
    case KeyStoreFilter.Qualified  => SigningFilter.Client
    case KeyStoreFilter.QSCD       => SigningFilter.Client
    case KeyStoreFilter.Commercial => SigningFilter.Client
    case KeyStoreFilter.Device(_)  => SigningFilter.Client
  }

  /**
   * A keyring whose status carries an errorMessage is reported as Unavailable with that message,
   * otherwise as Available. The qc part of each model spec is dropped when its specs are listed.
   */
  private def keyringFactoryStatusToKeyStoreConfig(status: KeyringFactoryStatus): KeyStoreConfig =
    KeyStoreConfig(
      id = status.id.value,
      name = status.name,
      available = status.errorMessage
        .map(KeyStoreAvailability.Unavailable(_))
        .getOrElse(KeyStoreAvailability.Available),
      keyGenSpecs = status.specs.map {
        case model.KeySpec.RSA(size, _) => KeyGenSpec.RSA(size)
        case model.KeySpec.EC(name, _)  => KeyGenSpec.EC(name)
      },
      needsPassword = status.passwordProtected
    )

  /**
   * Fields are copied one-to-one, with name becoming subjectName and issuer becoming issuerDn.
   */
  private def scToSigningCertificate(sc: model.SigningCertificate): SigningCertificate =
    SigningCertificate(
      id = sc.id.value,
      subjectName = sc.name,
      issuerName = sc.issuerName,
      dn = sc.dn,
      issuerDn = sc.issuer,
      serial = sc.serial.bigInteger,
      dateFrom = sc.notBefore,
      dateTo = sc.notAfter
    )

  /**
   * Every error maps to InvalidInput except InvalidPassword, which gets its own code. The messages
   * are Czech user-facing text.
   */
  private def replyForError(e: KeyringError): (String, ErrorReply.Code) = e match {
    case EntryAlreadyExists => "Alias již existuje v úložišti" -> ErrorReply.Code.InvalidInput
    case EntryNotFound      => "Alias nebyl nalezen v úložišti" -> ErrorReply.Code.InvalidInput
    case UnusableEntry      => "Alias není použitelný pro operaci" -> ErrorReply.Code.InvalidInput
    case KeyringNotFound    => "Úložiště nebylo nalezeno" -> ErrorReply.Code.InvalidInput
    case InvalidPassword    => "Neplatné heslo" -> ErrorReply.Code.InvalidPassword
    case InvalidSpec        => "Zadaná specifikace klíče není platná pro úložiště" -> ErrorReply.Code.InvalidInput
  }

  /**
   * Scoped resources close in reverse order, so the PEM writer is closed and flushed into the
   * StringWriter before toString runs outside the scope. Bytes that cannot be parsed become a
   * defect through orDie rather than a KeyringError.
   */
  private def p10ToPEM(csr: Array[Byte]): UIO[String] = ZIO.scoped(for {
    p10 <- ZIO.attempt(JcaPKCS10CertificationRequest(csr))
    sw <- ZIO.fromAutoCloseable(ZIO.succeed(new StringWriter()))
    pw <- ZIO.fromAutoCloseable(ZIO.succeed(new JcaPEMWriter(sw)))
    _ <- ZIO.attempt(pw.writeObject(p10))
  } yield sw).map(_.toString).orDie

}
