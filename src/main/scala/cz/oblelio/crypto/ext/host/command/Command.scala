package cz.oblelio.crypto.ext.host.command

import cz.oblelio.crypto.ext.host.command.PlatformSpecific.X509Certificate
import zio.json.*

import scala.reflect.ClassTag

import magnolia1.*

/**
 * Decoding selects the subtype from the JSON "command" field.
 */
@jsonDiscriminator("command")
sealed trait Command {
  /**
   * Implementations supply an id and a name; this trait places no rule on either value.
   */
  def id: String
  def name: String
  type R <: Reply
}

/**
 * Echo dotaz
 *
 * @param id identifikátor dotazu
 * @param echo hodnota echo
 */
case class Echo(override val id: String, echo: String) extends Command:

  /**
   * R fixes the reply type expected for this command.
   */
  type R = EchoReply
  override val name = "echo dotaz"

/**
 * Dotaz na handshake (info o hostovi).
 *
 * @param id identifikátor dotazu
 */
case class Hello(override val id: String) extends Command:

  /**
   * The handshake reply type is HelloReply, bound through R.
   */
  type R = HelloReply
  override val name = "handshake"

/**
 * Získá dostupná úložiště klíčů.
 */
case class GetKeyStores(override val id: String,
                        filter: KeyStoreFilter = KeyStoreFilter.All) extends Command:

  /**
   * Without an explicit filter, KeyStoreFilter.All applies; the reply is KeyStores.
   */
  type R = KeyStores
  override val name = "získání dostupných úložišť klíčů"

/**
 * Získá podpisové certifikáty z úložiště.
 */
case class GetSigningCertificates(override val id: String,
                                  override val keyStoreId: String,
                                  override val password: Option[String],
                                  filter: KeyStoreFilter = KeyStoreFilter.All
                                 ) extends Command with KeyStoreCommand:

  type R = SigningCertificates
  override val name = "získání dostupných certifikátů z ůložiště"

  /**
   * Returns a copy with Some(pwd) as password, replacing any earlier one and keeping other fields.
   */
  override def withPassword(pwd: String): Command & KeyStoreCommand = copy(password = Some(pwd))

case class GenerateCSR(
   id: String,
   keyStoreId: String,
   password: Option[String],
   alias: String,
   dn: String,
   spec: KeyGenSpec,
   qc: Boolean
) extends Command with KeyStoreCommand {

  override val name: String = "generování žádosti"
  override type R = CSR

  /**
   * A copy differing only in password, so id, alias, dn, spec and qc carry over.
   */
  override def withPassword(pwd: String): Command & KeyStoreCommand = copy(password = Some(pwd))
}

case class Sign(id: String,
                keyStoreId: String,
                password: Option[String],
                alias: String,
                data: Array[Byte]) extends Command with KeyStoreCommand {

  override val name: String = "podepsání"
  override type R = Signature

  /**
   * Returns a new command with the password replaced; this instance keeps its previous password.
   */
  override def withPassword(pwd: String): Command & KeyStoreCommand = copy(password = Some(pwd))
}

case class InstallCertificate(
   id: String,
   keyStoreId: String,
   password: Option[String],
   alias: String,
   certificates: Seq[X509Certificate]
) extends Command with KeyStoreCommand {

  override val name: String = "instalace certifikátu"
  /**
   * Completion yields only Done, unlike Sign and GenerateCSR, which return a Signature or CSR.
   */
  override type R = Done

  override def withPassword(pwd: String): Command & KeyStoreCommand = copy(password = Some(pwd))
}

/**
 * Not a KeyStoreCommand, so it carries no keystore id, alias or password.
 */
case class Quit(id: String) extends Command {

  override val name: String = "ukončení"
  override type R = Done
}

// JSON encoder for commands, derived for the sealed trait from its subtypes. The subtype
// is written into the "command" field.
object Command extends PlatformSpecific.X509CertificateCodecs {

  given commandDecoder: JsonDecoder[Command] = DeriveJsonDecoder.gen[Command]

  /**
   * Derivation covers every subtype of the sealed trait, so new commands encode automatically.
   */
  given commandEncoder: JsonEncoder[Command] = DeriveJsonEncoder.gen[Command]

  // Monadic sequencing: appends the value held in paramM to the array held in accM

  def appendMonadic[F[_], A](m: Monadic[F])(accM: F[Array[A]], paramM: F[A])(using ClassTag[A]): F[Array[A]] =
    // The accumulator is bound first and the parameter is mapped inside it, so values land in call
    // order. The ClassTag lets ++ build an Array[A], and each step copies acc.
    m.flatMap(accM) { (acc: Array[A]) =>
      (m.map(paramM) { (x: A) => acc ++ List(x) })
    }

  // Either sequencing: collects every error, or appends the value when both sides succeed
  def appendEither[E, A](x1: Either[List[E], Array[A]], x2: Either[E, A])(using ClassTag[A]): Either[List[E], Array[A]] =
    (x1, x2) match
      // When both sides have failed, the new error goes after the ones already collected, so
      // errors keep argument order. For example, Left(List(e1)) with Left(e2) gives Left(List(e1,
      // e2)).
      case (Left(errs), Left(err)) => Left(errs ++ List(err))
      // Each append copies the whole array, so collecting n values this way costs about n squared
      // element copies.
      case (Right(acc), Right(param)) => Right(acc ++ Array(param))
      // This case must follow the two above, or a second error would be lost. Once the accumulator
      // has failed, a later successful value is ignored.
      case (errs @ Left(_), _) => errs
      // The first failure drops every value collected so far: Right(Array(1, 2)) with Left(e)
      // gives Left(List(e)).
      case (_, Left(err)) => Left(List(err))
}
