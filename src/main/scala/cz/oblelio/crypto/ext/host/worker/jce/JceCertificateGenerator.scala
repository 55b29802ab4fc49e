package cz.oblelio.crypto.ext.host.worker.jce

import zio._

import java.security.cert.X509Certificate
import java.security.{KeyPair, Provider, PublicKey, PrivateKey}

trait JceCertificateGenerator {

  /** Generate an X509v3 certificate for given subject and issuer public keys.
    *
    * @param subjectName common name of the certificate subject
    * @param issuerName common name of the certificate issuer
    * @param subject subject public key
    * @param issuer issuer private key
    */
  def generateCertificate(
      subjectName: String,
      issuerName: String,
      subject: PublicKey,
      issuer: PrivateKey
  ): UIO[X509Certificate]

  /** Generate a self-signed certificate for signing by `keyPair.getPrivate()`.
    *
    * @param alias name used as a placeholder for subject and issuer name fields in the certificate
    * @param keyPair to be certified
    */
  def generateSelfSigned(
      alias: String,
      keyPair: KeyPair
  ): UIO[X509Certificate]

}

class BcJceCertificateGenerator(provider: Provider) extends JceCertificateGenerator {

  /** Generate an X509v3 certificate for given subject and issuer public keys.
    *
    * @param subjectName common name of the certificate subject
    * @param issuerName common name of the certificate issuer
    * @param subject subject public key
    * @param issuer issuer private key
    */
  override def generateCertificate(
      subjectName: String,
      issuerName: String,
      subject: PublicKey,
      issuer: PrivateKey
  ): UIO[X509Certificate] = {
    import org.bouncycastle.operator.ContentSigner
    import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
    import org.bouncycastle.asn1.x509.BasicConstraints
    import org.bouncycastle.asn1.x500.X500Name
    import org.bouncycastle.cert.jcajce.{JcaX509CertificateConverter, JcaX509v3CertificateBuilder}
    import java.math.BigInteger
    import java.util.Date

    for {
      // Reading the time through the ZIO Clock lets a test clock fix the certificate's validity
      // start.
      now          <- Clock.currentTime(java.util.concurrent.TimeUnit.MILLISECONDS)
      // Any exception from building or signing becomes a defect through orDie, which is why the
      // result is a UIO.
      cert <- ZIO.attemptBlocking {
        val startDate = new Date(now)

        val subjectDn = new X500Name(s"CN=$subjectName")
        val issuerDn  = new X500Name(s"CN=$issuerName")

        val certSerialNumber = BigInteger.valueOf(1)

        // Validity is one calendar year from the start. For example, a start of 29 Feb 2024 ends
        // on 28 Feb 2025, because Calendar moves to the last valid day.
        val endDate = {
          import java.util._
          val calendar = Calendar.getInstance()
          calendar.setTime(startDate)
          calendar.add(Calendar.YEAR, 1);
          calendar.getTime
        }

        // The algorithm is chosen from the subject's public key but used with the issuer's private
        // key, so both keys must be of the same type. In the self-signed case they come from one
        // pair.
        val signatureAlgorithm = SignatureAlgorithms.forPublicKey(subject)

        val contentSigner: ContentSigner =
          new JcaContentSignerBuilder(signatureAlgorithm).setProvider(provider).build(issuer)

        val certBuilder = new JcaX509v3CertificateBuilder(
          issuerDn,
          certSerialNumber,
          startDate,
          endDate,
          subjectDn,
          subject
        )

        import org.bouncycastle.asn1.x509.Extension
        // This is the basic constraints extension, marked critical with cA set to false, so the
        // certificate cannot be used to sign other certificates.
        val basicConstraints       = new BasicConstraints(false)
        certBuilder.addExtension(Extension.basicConstraints, true, basicConstraints)
        new JcaX509CertificateConverter().getCertificate(certBuilder.build(contentSigner))
      }.orDie
    } yield cert
  }

  /** Generate a self-signed certificate for signing by `keyPair.getPrivate()`.
    *
    * @param alias name used as a placeholder for subject and issuer name fields in the certificate
    * @param keyPair to be certified
    */
  override def generateSelfSigned(
      alias: String,
      keyPair: KeyPair
  ): UIO[X509Certificate] = {
    // For example, alias "key1" gives CN=key1-placeholder as both subject and issuer.
    val name             = s"$alias-placeholder"
    val caPrivateKey     = keyPair.getPrivate
    val subjectPublicKey = keyPair.getPublic
    generateCertificate(name, name, subjectPublicKey, caPrivateKey)
  }

}
