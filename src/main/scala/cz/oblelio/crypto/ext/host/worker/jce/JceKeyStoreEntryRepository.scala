/*
 * Runs keyring entry operations against one JceKeyStore. Each operation looks up the entry by
 * alias, mostly as a private key entry unlocked with the optional key password. The entry then
 * goes to a generator or is written back through the store, and someOrFail turns an absent entry
 * into a typed failure.
 */
package cz.oblelio.crypto.ext.host.worker.jce

import cz.oblelio.crypto.ext.host.model.*

import zio.{ZIO, IO, NonEmptyChunk}

import java.security.cert.{Certificate, X509Certificate}
import java.util.Arrays

class JceKeyStoreEntryRepository(
  val keyStore : JceKeyStore
) extends KeyringEntryRepository:

  /**
   * All three generators use the key store's provider, so keys, requests and signatures come from
   * the provider the store uses.
   */
  val keyPairGenerator = new BcJceKeyPairGenerator(keyStore.getProvider());
  val certificationRequestGenerator = new BcJceCertificationRequestGenerator(keyStore.getProvider());
  val signatureGenerator = new BcJceSignatureGenerator(keyStore.getProvider());

  /**
   * collectAllSuccesses drops lookups that fail and flatten drops those returning None, so the
   * list holds only entries that could be read.
   */
  override val list: IO[Nothing, List[KeyringEntry]] =
    for {
      aliases <- keyStore.aliases()
      entries <- ZIO.collectAllSuccesses(aliases.map(keyStore.getKeyringEntry))
    } yield entries.flatten.to(List)

  override def apply(id: KeyId): IO[EntryNotFound.type, KeyringEntry] =
    keyStore.getKeyringEntry(id).someOrFail(EntryNotFound)

  override def csr(id: KeyId, password: Option[KeyPassword]): IO[EntryNotFound.type, Array[Byte]] =
    for {
      entry <- keyStore.getPrivateKeyEntry(id, password).someOrFail(EntryNotFound)
      csr <- certificationRequestGenerator.generateP10(entry)
    } yield csr

  override def install(id: KeyId, keyPassword: Option[KeyPassword], certificates: NonEmptyChunk[Array[Byte]]): IO[EntryNotFound.type | UnusableEntry.type, Unit] =
      for {
        // An absent private key entry here fails with UnusableEntry, not EntryNotFound.
        entry <- keyStore.getPrivateKeyEntry(id, keyPassword).someOrFail(UnusableEntry)
        x509Certs <- ZIO.collectAll(certificates.map(JceKeyStore.decodeCertificate))
        // the chain is installed only when its leaf certificate matches the stored key pair
        _ <- ZIO.when(Arrays.equals(entry.getCertificate.asInstanceOf[X509Certificate].getPublicKey.getEncoded, x509Certs.head.getPublicKey.getEncoded)) {
          keyStore.setKeyEntry(id, entry.getPrivateKey, keyPassword, x509Certs.toArray[Certificate])
        }.someOrFail(UnusableEntry)
      } yield ()

  override def remove(id: KeyId): IO[EntryNotFound.type, Unit] =
    // When containsAlias is false the result is None, reported as EntryNotFound, and nothing is
    // deleted.
    ZIO.whenZIO(keyStore.containsAlias(id)){
      keyStore.deleteEntry(id)
    }.someOrFail(EntryNotFound)

  override def make(id: KeyId, keyPassword: Option[KeyPassword], spec: KeySpec): IO[EntryAlreadyExists.type | InvalidSpec.type, Unit] =
    // An entry already readable under this id and password fails with EntryAlreadyExists;
    // otherwise a new key pair is generated and stored.
    keyStore.getPrivateKeyEntry(id, keyPassword).flatMap {
      case Some(_) =>
        ZIO.fail(EntryAlreadyExists)
      case None =>
        for {
          entry <- keyPairGenerator.generateKeyPair(id.value, spec)
          _ <- keyStore.setEntry(id, entry, keyPassword)
        } yield ()
    }

  override def sign(id: KeyId, keyPassword: Option[KeyPassword], data: Array[Byte]): IO[EntryNotFound.type, Array[Byte]] =
    for {
      entry <- keyStore.getPrivateKeyEntry(id, keyPassword).someOrFail(EntryNotFound)
      signature <- signatureGenerator.sign(entry, data)
    } yield signature
