/*
 * Holds a signing certificate's identity, issuer, serial, validity window and password flag, and
 * derives a self-signed flag once at construction.
 */
package cz.oblelio.crypto.ext.host.model

import java.security.cert.X509Certificate
import java.time.Instant

case class SigningCertificate(
  val id: KeyId,
  val name: String,
  val issuerName: String,

  val dn: String,
  val issuer: String,
  val serial: BigInt,

  val notBefore: Instant,
  val notAfter: Instant,

  val passwordProtected: Boolean
):
  /**
   * Compares issuer with dn; when issuer is null, the certificate counts as self-signed only if dn
   * is also null.
   */
  val isSelfSigned: Boolean = if issuer != null then issuer == dn else dn == null

  def publicKeyMatchesCertificate(cert: X509Certificate): Boolean = ???
