/*
 * Implements the keyring service on top of a KeyringCollection. Each keyring operation opens the
 * keyring by id and optional password through withKeyring, then hands off to the keyring's own
 * method, wrapping plain strings into KeyId, KeyPassword and Password. Failure to open the keyring
 * adds InvalidPassword and KeyringNotFound to each operation's error type. generateCSR chains key
 * creation with CSR export and turns the errors a freshly created entry should not raise into
 * defects. The companion layer builds the service from a KeyringCollection in the environment.
 */
package cz.oblelio.crypto.ext.host.application

import cz.oblelio.crypto.ext.host.model.*
import cz.oblelio.crypto.ext.host.services.*
import zio.*

/**
 * Implementace za použití [[KeyringCollection]]
 */
class KeyringServiceLive(collection: KeyringCollection) extends KeyringService:

  /**
   * Vrátí seznam přístupných klíčenek
   */
  override def keyrings(filter: KeyringFilter): UIO[List[KeyringFactoryStatus]] =
    collection.list(filter).flatMap { keyrings =>
      // ZIO.collectAll runs the status effects one after another, so the statuses come back in the
      // same order as the listed keyrings.
      ZIO.collectAll(keyrings.map(_.status)).map(_.toList)
    }

  /**
   * Vrací seznam podpisových certifikátů v klíčence `keyringId`
   */
  override def signingCertificates(
    keyringId: String,
    password: Option[String],
    filter: SigningFilter
  ): ZIO[Any, InvalidPassword.type | KeyringNotFound.type, List[SigningCertificate]] =
    withKeyring(keyringId, password) { _.signingCertificates(filter) }

  /**
   * Podepíše daná data.
   */
  override def sign(
    keyringId: String,
    password: Option[String],
    keyId: String,
    keyPassword: Option[String],
    data: Array[Byte]
  ): ZIO[
    Any,
    InvalidPassword.type | EntryNotFound.type | UnusableEntry.type | KeyringNotFound.type,
    Array[Byte]
  ] = withKeyring(keyringId, password) { _.sign(KeyId(keyId), keyPassword.map(KeyPassword.apply), data) }

  /**
   * Vygeneruje nový klíčový pár se zadanou specifikací a vrátí CSR žádost.
   */
  override def generateCSR(
    keyringId: String,
    password: Option[String],
    keyId: String,
    keyPassword: Option[String],
    spec: KeySpec
  ): ZIO[
    Any,
    InvalidPassword.type | KeyringNotFound.type | EntryAlreadyExists.type | InvalidSpec.type,
    Array[Byte]
  ] = withKeyring(keyringId, password) { keyring =>
    // Sdílené vstupy pro "create" i "csr"
    val id = KeyId(keyId)
    // create and csr receive the same id and key password, so the CSR is made for the entry that
    // was just created.
    val kp = keyPassword.map(KeyPassword.apply)

    val result =
      for
        _   <- keyring.create(id, kp, spec)
        res <- keyring.csr(id, kp)
      yield res

    // Errors the caller can act on stay typed. Every other error becomes a defect. For example, if
    // create succeeds but csr reports EntryNotFound, the fiber dies with an IllegalStateException.
    result.refineOrDieWith[InvalidPassword.type | EntryAlreadyExists.type | InvalidSpec.type] {
      case EntryAlreadyExists => EntryAlreadyExists
      case InvalidSpec        => InvalidSpec
      case InvalidPassword    => InvalidPassword
    } {
      case EntryNotFound =>
        IllegalStateException("Právě vytvořené klíče nebyly nalezeny")
      case UnusableEntry =>
        IllegalStateException("Právě vytvořené klíče nebyly ve správném stavu pro generování CSR")
      case _ =>
        IllegalStateException("Nastala neočekávaná chyba při vytváření CSR")
    }

  }

  /**
   * Nainstaluje danou sadu certifikátů do klíčenky.
   */
  override def installCertificates(
    keyringId: String,
    password: Option[String],
    keyId: String,
    keyPassword: Option[String],
    certificates: NonEmptyChunk[Array[Byte]]
  ): ZIO[Any, InvalidPassword.type | KeyringNotFound.type | EntryNotFound.type | UnusableEntry.type, Unit] =
    withKeyring(keyringId, password) {
      _.install(KeyId(keyId), keyPassword.map(KeyPassword.apply), certificates)
    }

  // Pomocná funkce pro zpřístupnění klíčenky a následné volání funkce `f`
  private def withKeyring[R, E, T](id: String, password: Option[String])(
    f: Keyring => ZIO[R, E, T]
  ): ZIO[R, InvalidPassword.type | KeyringNotFound.type | E, T] =
    // ZIO.scoped closes the scope that opened the keyring once f's effect finishes, so f must
    // finish all its work with the keyring inside that effect.
    ZIO.scoped {
      for
        keyring <- collection(KeyringId(id), password.map(Password.apply))
        result  <- f(keyring)
      yield result
    }

  @scala.annotation.unused
  private def withKeyring[R, E, T](id: String)(
    f: Keyring => ZIO[R, E, T]
  ): ZIO[R, InvalidPassword.type | KeyringNotFound.type | E, T] =
    // Opens the keyring with no password.
    withKeyring(id, None)(f)

end KeyringServiceLive

object KeyringServiceLive:

  /**
   * Builds the service from the KeyringCollection in the environment; building it cannot fail.
   */
  val layer: ZLayer[KeyringCollection, Nothing, KeyringServiceLive] =
    ZLayer {
      for collection <- ZIO.service[KeyringCollection]
      yield new KeyringServiceLive(collection)
    }

end KeyringServiceLive
