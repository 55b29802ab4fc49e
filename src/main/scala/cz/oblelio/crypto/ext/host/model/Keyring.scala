package cz.oblelio.crypto.ext.host.model
import scala.annotation.unused
import zio.{NonEmptyChunk, ZIO}

/** Keyring
  * @param id
  *   Keyring Id
  * @param name
  *   Keyring name
  * @param passwordProtected
  *   Whether keyring is password protected
  */
class Keyring(
    @unused id: KeyringId,
    @unused name: String,
    @unused passwordProtected: Boolean
)(entryRepo: KeyringEntryRepository, config: IssuerConfig):

  /** List keys and certificates from the keyring */
  def list(filter: KeyringEntryFilter): ZIO[Any, InvalidPassword.type, List[KeyringEntry]] =
    for
      // The whole repository list is loaded once and filtered in memory; an InvalidPassword from
      // the repository fails the call before any filtering.
      all <- entryRepo.list
    yield filter match
      // Any keeps every entry, certified or not, in repository order.
      case KeyringEntryFilter.Any                => all
      case KeyringEntryFilter.Uncertified        => all.collect { case ue: UncertifiedEntry => ue }
      case KeyringEntryFilter.CertifiedAny       => all.collect { case se: CertifiedEntry => se }
      // Operator and client matching are checked independently, so one certificate can appear
      // under both filters.
      case KeyringEntryFilter.CertifiedOperator  => all.collect { 
        case se: CertifiedEntry if config.operator.matches(se.certificate) => se 
      }
      case KeyringEntryFilter.CertifiedClient    => all.collect {
        case se: CertifiedEntry if config.client.matches(se.certificate) => se 
      }

  /** Get a key entry from keyring */
  def apply(id: KeyId): ZIO[Any, InvalidPassword.type | EntryNotFound.type, KeyringEntry] = entryRepo(id)

  /** Create a key entry inside the keyring */
  def create(
      id: KeyId,
      password: Option[KeyPassword],
      keySpec: KeySpec
  ): ZIO[Any, InvalidPassword.type | EntryAlreadyExists.type | InvalidSpec.type, Unit] =
    // Duplicate ids and invalid specs surface as repository errors; nothing is checked here.
    entryRepo.make(id, password, keySpec)

  /** Certificates of the certified key entries selected by the signing filter */
  def signingCertificates(
      filter: SigningFilter
  ): ZIO[Any, InvalidPassword.type, List[SigningCertificate]] =
    val entryFilter = filter match
      case SigningFilter.Any =>
        KeyringEntryFilter.CertifiedAny
      case SigningFilter.Operator =>
        KeyringEntryFilter.CertifiedOperator
      case SigningFilter.Client =>
        KeyringEntryFilter.CertifiedClient
    // The collect only narrows the type to CertifiedEntry; every filter mapped above already
    // returns certified entries, so nothing is dropped.
    for all <- list(entryFilter)
    yield all.collect { case ce: CertifiedEntry => ce.certificate }

  /** Key entries without a certificate */
  def uncertifiedKeys: ZIO[Any, InvalidPassword.type, List[UncertifiedEntry]] =
    // Narrows the element type; the Uncertified filter already excludes certified entries.
    for all <- list(KeyringEntryFilter.Uncertified)
    yield all.collect { case ue: UncertifiedEntry => ue }

  /** Remove any entry (certificate / raw key) from the keyring */
  def remove(id: KeyId): ZIO[Any, InvalidPassword.type | EntryNotFound.type, Unit] = entryRepo.remove(id)

  /** Create a Certificate Signing Request for a key in the keyring
    *
    * CSR is later used to acquire a certificate from CA. This is for keys that are not certified yet.
    */
  def csr(
      id: KeyId,
      password: Option[KeyPassword]
  ): ZIO[Any, InvalidPassword.type | EntryNotFound.type | UnusableEntry.type, Array[Byte]] =
    entryRepo.csr(id, password)

  /** Save certificate received from CA for the key
    *
    * (or intermediate / root certificate of the CA)
    */
  def install(
      id: KeyId,
      password: Option[KeyPassword],
      certificates: NonEmptyChunk[Array[Byte]]
  ): ZIO[Any, InvalidPassword.type | EntryNotFound.type | UnusableEntry.type, Unit] =
    entryRepo.install(id, password, certificates)

  /** Sign the data using the private key identified by `id` */
  def sign(
      id: KeyId,
      password: Option[KeyPassword],
      data: Array[Byte]
  ): ZIO[Any, InvalidPassword.type | EntryNotFound.type | UnusableEntry.type, Array[Byte]] =
    entryRepo.sign(id, password, data)

  /** Certificate of a certified entry; fails with UnusableEntry for any other entry */
  def certificate(id: KeyId): ZIO[
    Any,
    InvalidPassword.type | EntryNotFound.type | UnusableEntry.type,
    SigningCertificate
  ] =
    // Errors from apply pass through unchanged; an uncertified entry fails with UnusableEntry
    // rather than being skipped.
    apply(id)
      .collect(UnusableEntry) { case ce: CertifiedEntry => ce.certificate }
