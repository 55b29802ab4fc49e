/*
 * Converts PKCS#11 id bytes to KeyId and back, summarises X.509 certificates as
 * SigningCertificate, and supplies implicit conversions for optional passwords and provider names.
 * KeyId.apply and getBytes undo each other.
 */
package cz.oblelio.crypto.ext.host.worker.pkcs11

import cz.oblelio.crypto.ext.host.model.{KeyId, KeyPassword, Password, SigningCertificate}
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.X509CertificateHolder
import zio.{UIO, ZIO}

import java.security.{KeyStore, Provider, Security}
import java.security.cert.X509Certificate

extension (id: KeyId.type)
  def apply(idArray: Array[Byte]): KeyId =
    // Other ids become hex, for example bytes [0x00, 0x01] give KeyId(0x0001).
    idArray match
      // if idArray starts with "eid-" use a fixed part of the array as the keyId
      case Array('e', 'i', 'd', '-', _*) =>
        // Bytes decode with the default charset and the first four characters are dropped, so
        // eid-sign gives KeyId(sign).
        val newId = new String(idArray).splitAt(4)._2
        KeyId(newId)

      // otherwise a hexadecimal form of the id is used as default value
      case _ => KeyId("0x" + idArray.map("%02x".format(_)).mkString)

extension (id: KeyId)
  def getBytes: Array[Byte] =
    // A digit pair that is not valid hex throws NumberFormatException.
    if (id.value.startsWith("0x"))
      // hexadecimal id is translated to the proper form (0x0001 -> [00, 01])
      id.value.splitAt(2)._2.grouped(2).map(Integer.parseInt(_, 16).toByte).toArray
    else
      // fixed part of the array is returned (prepended with "eid-")
      s"eid-${id.value}".getBytes

extension (sc: SigningCertificate.type )
  def apply(id: KeyId, cert: X509Certificate, passwordProtected: Boolean): SigningCertificate =

    // Joins every CN value, multi-valued RDNs included, with comma and space; a name with no CN
    // gives an empty string.
    def getCNs(name: X500Name) =
      name
        .getRDNs(BCStyle.CN)
        .flatMap(rdn => rdn.getTypesAndValues.map(tav => (tav.getType, tav.getValue)))
        .collect {
          case (BCStyle.CN, d) if d != null => d.toString
        }
        .mkString(", ")

    // Re-parsing the encoding yields BouncyCastle X500Names for subject and issuer.
    val c = X509CertificateHolder(cert.getEncoded)

    SigningCertificate(
      id,
      getCNs(c.getSubject),
      getCNs(c.getIssuer),
      BCStyle.INSTANCE.toString(c.getSubject),
      BCStyle.INSTANCE.toString(c.getIssuer),
      cert.getSerialNumber,
      cert.getNotBefore.toInstant,
      cert.getNotAfter.toInstant,
      passwordProtected
    )

given passwordToCharArray: Conversion[Option[Password], Array[Char]] with
  def apply(pwd: Option[Password]): Array[Char] = pwd.map(_.value.toCharArray).orNull

given keyPasswordToCharArray: Conversion[Option[KeyPassword], Array[Char]] with
  /**
   * Unlike the Password conversion, an absent password gives an empty array, not null.
   */
  def apply(pwd: Option[KeyPassword]): Array[Char] = pwd.map(_.value.toCharArray).getOrElse(Array.empty[Char])

given keyPasswordToProtectionParameter: Conversion[Option[KeyPassword], KeyStore.PasswordProtection] with
  /**
   * Uses the conversion above, so None means an empty password.
   */
  def apply(pwd: Option[KeyPassword]): KeyStore.PasswordProtection = KeyStore.PasswordProtection(pwd)

given stringToSecurityProviderFactory: Conversion[String, UIO[Provider]] with
  def apply(providerName: String): UIO[Provider] =
    // A provider missing from Security becomes a ZIO defect, not a typed error.
    ZIO
      .attempt(Option(Security.getProvider(providerName)))
      .someOrFail(IllegalStateException(s"Poskytovatel $providerName nebyl nalezen"))
      .orDie
