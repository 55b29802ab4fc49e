/*
 * Routes keyring operations to one of two JCE key stores held in a fiber-local reference. Every
 * operation except make reads that reference and delegates to whichever store it currently holds,
 * so calls made before any make go to the reference's initial value.
 */
package cz.oblelio.crypto.ext.host.worker.jce

import zio._
import cz.oblelio.crypto.ext.host.model._

/**
 * The selection lives in a FiberRef, so a change made in one fiber is not seen by fibers that are
 * already running.
 */
class SigningSplitEntryRepository(selectedKeyStore: FiberRef[JceKeyStoreEntryRepository], defaultKeyStore: JceKeyStoreEntryRepository, signingKeyStore: JceKeyStoreEntryRepository) extends KeyringEntryRepository {
  override def install(id: KeyId, password: Option[KeyPassword], certificates: NonEmptyChunk[Array[Byte]]): IO[InvalidPassword.type | EntryNotFound.type | UnusableEntry.type, Unit] =
    selectedKeyStore.get.flatMap(_.install(id, password, certificates))

  override def list: IO[InvalidPassword.type, List[KeyringEntry]] =
    selectedKeyStore.get.flatMap(_.list)

  override def csr(id: KeyId, password: Option[KeyPassword]): IO[InvalidPassword.type | EntryNotFound.type, Array[Byte]] =
    selectedKeyStore.get.flatMap(_.csr(id, password))

  override def remove(id: KeyId): IO[InvalidPassword.type | EntryNotFound.type, Unit] =
    selectedKeyStore.get.flatMap(_.remove(id))

  override def apply(id: KeyId): IO[InvalidPassword.type | EntryNotFound.type, KeyringEntry] =
    selectedKeyStore.get.flatMap(_(id))

  override def sign(id: KeyId, password: Option[KeyPassword], data: Array[Byte]): IO[InvalidPassword.type | EntryNotFound.type, Array[Byte]] =
    selectedKeyStore.get.flatMap(_.sign(id, password, data))

  // Podpisový klíč vzniká v podpisovém úložišti, ostatní ve výchozím; úložiště, kde klíč vznikl, se stává vybraným
  override def make(id: KeyId, password: Option[KeyPassword], spec: KeySpec): IO[EntryAlreadyExists.type | InvalidSpec.type, Unit] = {
    val selectedKS = if(spec.signingKey) signingKeyStore else defaultKeyStore
    // The reference is updated only if make succeeds; a failed make, such as a duplicate id,
    // leaves the current selection unchanged.
    selectedKS.make(id, password, spec).flatMap(_=>selectedKeyStore.set(selectedKS).map(_=>()))
  }
}
