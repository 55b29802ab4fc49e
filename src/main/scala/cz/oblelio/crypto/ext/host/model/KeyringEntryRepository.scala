package cz.oblelio.crypto.ext.host.model

import zio.{IO, NonEmptyChunk, ZIO}

/**
 * Errors are singleton objects joined in union types, so callers can match each possible failure
 * of a method exhaustively.
 */
trait KeyringEntryRepository:

  /**
   * List keyring entries.
   *
   * @return List of results or an error.
   */
  def list: IO[InvalidPassword.type, List[KeyringEntry]]

  /**
   * Get keyring entry.
   *
   * @param id
   *   Entry identifier.
   * @return
   *   Entry or an error.
   */
  def apply(id: KeyId): IO[InvalidPassword.type | EntryNotFound.type, KeyringEntry]

  /**
   * Make new entry.
   *
   * @param id
   *   Entry identifier.
   * @param password
   *   Entry password.
   * @param spec
   *   Key specification.
   * @return
   *   Void or an error.
   */
  def make(
      id: KeyId,
      password: Option[KeyPassword],
      spec: KeySpec
  ): IO[InvalidPassword.type | EntryAlreadyExists.type | InvalidSpec.type, Unit]

  /**
   * Remove existing entry.
   *
   * @param id
   *   Entry identifier.
   * @return
   *   Void or an error.
   */
  def remove(id: KeyId): IO[InvalidPassword.type | EntryNotFound.type, Unit]

  /**
   * Sign data using key stored in entry.
   *
   * @param id
   *   Entry identifier.
   * @param password
   *   Entry password.
   * @param data
   *   Data to be signed.
   * @return
   *   Signature or an error.
   */
  def sign(
      id: KeyId,
      password: Option[KeyPassword],
      data: Array[Byte]
  ): IO[InvalidPassword.type | EntryNotFound.type, Array[Byte]]

  /**
   * Generate CSR for key contained in the entry.
   *
   * @param id
   *   Entry identifier.
   * @param password
   *   Entry password.
   * @return
   *   CSR (binary format) or an error.
   */
  def csr(id: KeyId, password: Option[KeyPassword]): IO[InvalidPassword.type | EntryNotFound.type, Array[Byte]]

  /**
   * Install certificates into the entry.
   *
   * @param id
   *   Entry identifier.
   * @param password
   *   Entry password.
   * @param certificates
   *   Certificates (binary format).
   * @return
   *   Void or an error.
   */
  def install(id: KeyId, password: Option[KeyPassword], certificates: NonEmptyChunk[Array[Byte]]): IO[InvalidPassword.type | EntryNotFound.type | UnusableEntry.type, Unit]

/**
 * Accessors that mirror the trait, so an effect can require KeyringEntryRepository from its
 * environment instead of holding an instance; the service is looked up each time the effect runs.
 * The error unions are copied from the trait, and widening one there makes the matching accessor
 * fail to compile until it is updated.
 */
object KeyringEntryRepository:
  def list: ZIO[KeyringEntryRepository, InvalidPassword.type, List[KeyringEntry]] =
    ZIO.serviceWithZIO[KeyringEntryRepository](_.list)

  /**
   * Named apply, so KeyringEntryRepository(id) in a for-comprehension reads as a lookup of one
   * entry, not construction of a repository.
   */
  def apply(id: KeyId): ZIO[KeyringEntryRepository, InvalidPassword.type | EntryNotFound.type, KeyringEntry] =
    ZIO.serviceWithZIO[KeyringEntryRepository](_.apply(id))

  def make(
      id: KeyId,
      password: Option[KeyPassword],
      spec: KeySpec
  ): ZIO[KeyringEntryRepository, InvalidPassword.type | EntryAlreadyExists.type | InvalidSpec.type, Unit] =
    ZIO.serviceWithZIO[KeyringEntryRepository](_.make(id, password, spec))

  def remove(id: KeyId): ZIO[KeyringEntryRepository, InvalidPassword.type | EntryNotFound.type, Unit] =
    ZIO.serviceWithZIO[KeyringEntryRepository](_.remove(id))

  def sign(
      id: KeyId,
      password: Option[KeyPassword],
      data: Array[Byte]
  ): ZIO[KeyringEntryRepository, InvalidPassword.type | EntryNotFound.type, Array[Byte]] =
    ZIO.serviceWithZIO[KeyringEntryRepository](_.sign(id, password, data))

  def csr(
      id: KeyId,
      password: Option[KeyPassword]
  ): ZIO[KeyringEntryRepository, InvalidPassword.type | EntryNotFound.type, Array[Byte]] =
    ZIO.serviceWithZIO[KeyringEntryRepository](_.csr(id, password))

  /**
   * NonEmptyChunk keeps an empty certificate list out at compile time, so callers must handle the
   * empty case before building this effect.
   */
  def install(id: KeyId, password: Option[KeyPassword], certificates: NonEmptyChunk[Array[Byte]]): ZIO[KeyringEntryRepository, InvalidPassword.type | EntryNotFound.type | UnusableEntry.type, Unit] =
    ZIO.serviceWithZIO[KeyringEntryRepository](_.install(id, password, certificates))
