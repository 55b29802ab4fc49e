/*
 * Splits key work across two key stores. New keys and their CSRs live in the temporary store,
 * while signing, listing, lookup and removal use the final store. install moves a key from the
 * temporary store to the final one, so make must run before install for the same id.
 */
package cz.oblelio.crypto.ext.host.worker.jce

import cz.oblelio.crypto.ext.host.model.*
import zio.{NonEmptyChunk, ZIO}

/**
 * @param temporaryP12KeyStore úložiště pro ukládání mezivýsledků (.p12 soubory)
 * @param myWinKeyStore úložiště pro výsledky
 */
class MyWindowsJceEntryRepository(
  temporaryP12KeyStore: JceKeyStoreEntryRepository,
  myWinKeyStore: JceKeyStoreEntryRepository,
) extends KeyringEntryRepository:

  override def sign(id: KeyId, password: Option[KeyPassword], data: Array[Byte]): ZIO[Any, InvalidPassword.type | EntryNotFound.type, Array[Byte]] =
    myWinKeyStore.sign(id, password, data)

  override def remove(id: KeyId): ZIO[Any, InvalidPassword.type | EntryNotFound.type, Unit] =
    myWinKeyStore.remove(id)

  override def install(id: KeyId, password: Option[KeyPassword], certificates: NonEmptyChunk[Array[Byte]]): ZIO[Any, InvalidPassword.type | EntryNotFound.type | UnusableEntry.type, Unit] =
    for
      // A missing private key in the temporary store fails with UnusableEntry rather than
      // EntryNotFound.
      origEntry <- temporaryP12KeyStore.keyStore.getPrivateKeyEntry(id, password).someOrFail(UnusableEntry)
      // Only the first supplied certificate is decoded and stored with the key; the rest are
      // ignored.
      subjectCert <- ZIO.collectAll(certificates.toChunk.headOption.map(JceKeyStore.decodeCertificate))
      _ <- myWinKeyStore.keyStore.setKeyEntry(id, origEntry.getPrivateKey, None, subjectCert.toArray)
      // The temporary entry is removed only after the final store's write succeeds, so a failed
      // write leaves it in place.
      _ <- temporaryP12KeyStore.remove(id)
    yield ()

  override def list: ZIO[Any, InvalidPassword.type, List[KeyringEntry]] =
    myWinKeyStore.list

  override def csr(id: KeyId, password: Option[KeyPassword]): ZIO[Any, InvalidPassword.type | EntryNotFound.type, Array[Byte]] =
    temporaryP12KeyStore.csr(id, password)

  override def make(id: KeyId, password: Option[KeyPassword], spec: KeySpec): ZIO[Any, InvalidPassword.type | EntryAlreadyExists.type | InvalidSpec.type, Unit] =
    temporaryP12KeyStore.make(id, password, spec)

  override def apply(id: KeyId): ZIO[Any, InvalidPassword.type | EntryNotFound.type, KeyringEntry] =
    myWinKeyStore.apply(id)
