/*
 * Key kinds that each build a signature algorithm name from a digest.
 */
package cz.oblelio.crypto.ext.host.command

enum KeyType:
  case RSA, ECDSA

  /**
   * Appends a key suffix to the digest's string form, so a digest printing SHA256 gives
   * SHA256withRSA.
   */
  def signatureAlgorithm(digestAlgorithm: DigestAlgorithm): String =
    this match
      case RSA =>
        s"${digestAlgorithm}withRSA"
      case ECDSA =>
        s"${digestAlgorithm}withECDSA"
