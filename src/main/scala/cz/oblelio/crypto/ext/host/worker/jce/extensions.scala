/*
 * Bridges certificates and passwords to the JCA API. It builds a SigningCertificate from an X509
 * certificate and adds implicit conversions from optional passwords to char arrays or protection
 * parameters, and from provider names to provider effects.
 */
package cz.oblelio.crypto.ext.host.worker.jce

import cz.oblelio.crypto.ext.host.model.*
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.cert.X509CertificateHolder
import zio.*

import java.security.cert.X509Certificate
import java.security.KeyStore
import java.security.Provider
import java.security.Security

extension (sc: SigningCertificate.type)
  def apply(id: KeyId, cert: X509Certificate, passwordProtected: Boolean): SigningCertificate = {

    // Joins the non-null CN values with a comma and space, so CNs A and B give "A, B". A name
    // without a CN gives an empty string.
    def getCNs(name: X500Name): String = name
      .getRDNs(BCStyle.CN)
      .flatMap(_.getTypesAndValues)
      .map(tav => (tav.getType, tav.getValue))
      .collect { case (BCStyle.CN, encodable) if encodable != null => encodable.toString() }
      .mkString(", ")

    // Re-parses the encoded certificate with Bouncy Castle to get subject and issuer as X500Name
    // values.
    val c = new X509CertificateHolder(cert.getEncoded)

    sc(
      id = id,
      name = getCNs(c.getSubject),
      issuerName = getCNs(c.getIssuer),
      dn = BCStyle.INSTANCE.toString(c.getSubject),
      issuer = BCStyle.INSTANCE.toString(c.getIssuer),
      serial = BigInt(cert.getSerialNumber()),
      notBefore = cert.getNotBefore.toInstant,
      notAfter = cert.getNotAfter.toInstant,
      passwordProtected = passwordProtected
    )
  }

given keyPasswordToCharArray: Conversion[Option[KeyPassword], Array[Char]] with
  /**
   * A missing key password becomes an empty char array, never null.
   */
  def apply(pwd: Option[KeyPassword]): Array[Char] =
    pwd.map { p =>
      p.value.toCharArray
    }.getOrElse(Array.empty)

given keyPasswordToProtectionParameter: Conversion[Option[KeyPassword], KeyStore.PasswordProtection] with
  def apply(pwd: Option[KeyPassword]): KeyStore.PasswordProtection =
    new KeyStore.PasswordProtection(keyPasswordToCharArray(pwd))

given passwordToCharArray: Conversion[Option[Password], Array[Char]] with
  /**
   * Unlike key passwords, a missing store password becomes null rather than an empty array.
   */
  def apply(pwd: Option[Password]): Array[Char] =
    pwd.map { p =>
      p.value.toCharArray
    }.orNull

given stringToSecurityProviderFactory: Conversion[String, UIO[Provider]] with
  def apply(providerName: String): UIO[Provider] =
    ZIO
      .attempt {
        // getProvider returns null for an unknown name. Option turns that into None, which fails
        // with IllegalStateException and then dies as a defect.
        Option(Security.getProvider(providerName))
      }
      .someOrFail(new IllegalStateException(s"Poskytovatel $providerName nebyl nalezen"))
      .orDie
