/*
 * Declares a keyring service for listing keyrings, listing signing certificates, signing data,
 * generating CSRs and installing certificates, each as a ZIO effect whose error channel is a union
 * of singleton error objects. The companion object adds accessor methods that take the
 * implementation from the ZIO environment and forward each call unchanged, so callers only need a
 * KeyringService provided somewhere in their layer graph.
 */
package cz.oblelio.crypto.ext.host.application

import cz.oblelio.crypto.ext.host.model.{EntryAlreadyExists, EntryNotFound, InvalidPassword, InvalidSpec, KeySpec, KeyringFilter, KeyringNotFound, SigningCertificate, SigningFilter, UnusableEntry}
import cz.oblelio.crypto.ext.host.services.KeyringFactoryStatus
import zio.{IO, NonEmptyChunk, UIO, URIO, ZIO}

/**
 * Every method except keyrings takes a keyringId plus an optional password, and each lists its own
 * failure cases in its type.
 */
trait KeyringService {
  /**
   * Returns UIO, so listing keyrings has no typed failure, only statuses filtered by the given
   * filter.
   */
  def keyrings(filter: KeyringFilter): UIO[List[KeyringFactoryStatus]]

  def signingCertificates(
     keyringId: String,
     password: Option[String],
     filter: SigningFilter
  ): IO[InvalidPassword.type | KeyringNotFound.type, List[SigningCertificate]]

  /**
   * Besides the keyring errors, signing can fail with EntryNotFound or UnusableEntry for keyId.
   */
  def sign(
    keyringId: String,
    password: Option[String],
    keyId: String,
    keyPassword: Option[String],
    data: Array[Byte]
  ): IO[InvalidPassword.type | KeyringNotFound.type | UnusableEntry.type | EntryNotFound.type, Array[Byte]]

  /**
   * Its error set has EntryAlreadyExists and InvalidSpec rather than EntryNotFound, so an existing
   * keyId is a failure here.
   */
  def generateCSR(
    keyringId: String,
    password: Option[String],
    keyId: String,
    keyPassword: Option[String],
    spec: KeySpec
  ): IO[InvalidPassword.type | KeyringNotFound.type | EntryAlreadyExists.type | InvalidSpec.type, Array[Byte]]

  /**
   * NonEmptyChunk makes an empty certificate list impossible at the type level.
   */
  def installCertificates(
    keyringId: String,
    password: Option[String],
    keyId: String,
    keyPassword: Option[String],
    certificates: NonEmptyChunk[Array[Byte]]
  ): IO[InvalidPassword.type | KeyringNotFound.type | EntryNotFound.type | UnusableEntry.type, Unit]
}

/**
 * Each accessor keeps the trait's exact error union, so callers can match on the same singleton
 * errors.
 */
object KeyringService {
  def keyrings(filter: KeyringFilter): URIO[KeyringService, List[KeyringFactoryStatus]] =
    ZIO.serviceWithZIO[KeyringService](_.keyrings(filter))

  def signingCertificates(
      keyringId: String,
      password: Option[String],
      filter: SigningFilter)
  : ZIO[KeyringService, InvalidPassword.type | KeyringNotFound.type, List[SigningCertificate]] =
    ZIO.serviceWithZIO[KeyringService](_.signingCertificates(keyringId, password, filter))

  def sign(
      keyringId: String,
      password: Option[String],
      keyId: String,
      keyPassword: Option[String],
      data: Array[Byte])
  : ZIO[KeyringService, InvalidPassword.type | KeyringNotFound.type | EntryNotFound.type | UnusableEntry.type, Array[Byte]] =
    ZIO.serviceWithZIO[KeyringService](_.sign(keyringId, password, keyId, keyPassword, data))

  def generateCSR(
    keyringId: String,
    password: Option[String],
    keyId: String,
    keyPassword: Option[String],
    spec: KeySpec
  ): ZIO[KeyringService, InvalidPassword.type | KeyringNotFound.type | EntryAlreadyExists.type | InvalidSpec.type, Array[Byte]] =
    ZIO.serviceWithZIO[KeyringService](_.generateCSR(keyringId, password, keyId, keyPassword, spec))

  def installCertificates(
    keyringId: String,
    password: Option[String],
    keyId: String,
    keyPassword: Option[String],
    certificates: NonEmptyChunk[Array[Byte]]
  ): ZIO[KeyringService, InvalidPassword.type | KeyringNotFound.type | EntryNotFound.type | UnusableEntry.type, Unit] =
    ZIO.serviceWithZIO[KeyringService](_.installCertificates(keyringId, password, keyId, keyPassword, certificates))
}
