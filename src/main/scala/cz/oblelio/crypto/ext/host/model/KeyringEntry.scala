package cz.oblelio.crypto.ext.host.model

/**
 * Sealed, so matches over CertifiedEntry and UncertifiedEntry are checked for exhaustiveness.
 */
sealed trait KeyringEntry {
  /**
   * @return ID of corresponding key
   */
  def id: KeyId
}

object KeyringEntry {
  // a self-signed certificate means the key has no issued certificate yet
  def apply(id: KeyId, cert: SigningCertificate): KeyringEntry =
    // The self-signed certificate is discarded; UncertifiedEntry keeps only the key ID.
    if (cert.isSelfSigned) UncertifiedEntry(id)
    else CertifiedEntry(id, cert)
}

/**
 * Represents an entry in the keyring that has been associated
 * with a X.509 certificate already.
 *
 * @param id the ID of the corresponding key
 * @param certificate a X.509 certificate associated with this key
 */
case class CertifiedEntry(id: KeyId, certificate: SigningCertificate) extends KeyringEntry

/**
 * Represents an entry in the keyring that has not been yet associated
 * with a X.509 certificate.
 *
 * @param id the ID of the corresponding key
 */
case class UncertifiedEntry(id: KeyId) extends KeyringEntry
