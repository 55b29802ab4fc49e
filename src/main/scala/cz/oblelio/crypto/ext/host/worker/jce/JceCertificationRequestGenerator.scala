/*
 * Builds PKCS#10 certification requests from a key store private key entry: the subject name and
 * public key come from the entry's certificate, the request is signed with the entry's private key
 * through the given provider, and generateP10 returns its DER encoding. Failures become defects,
 * not typed errors.
 */
package cz.oblelio.crypto.ext.host.worker.jce

import zio._

import java.security.{KeyStore, Provider}

trait JceCertificationRequestGenerator {

  /** Generate a DER-encoded P10 certification request. */
  def generateP10(entry: KeyStore.PrivateKeyEntry): UIO[Array[Byte]]

}

class BcJceCertificationRequestGenerator(provider: Provider) extends JceCertificationRequestGenerator {

  /** Generate a DER-encoded P10 certification request. */
  override def generateP10(entry: KeyStore.PrivateKeyEntry): UIO[Array[Byte]] = {
    generateP10Request(entry) map { csr =>
      csr.getEncoded
    }
  }

  /**
   * The entry's certificate must be an X509Certificate, or the cast throws and orDie kills the
   * effect.
   */
  def generateP10Request(entry: KeyStore.PrivateKeyEntry): UIO[org.bouncycastle.pkcs.PKCS10CertificationRequest] = {
    import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
    import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder

    ZIO
      .attempt {
        val p10Builder =
          new JcaPKCS10CertificationRequestBuilder(
            entry.getCertificate.asInstanceOf[java.security.cert.X509Certificate].getSubjectX500Principal(),
            entry.getCertificate.getPublicKey()
          )

        // The algorithm is chosen from the public key, so it matches the private key that signs.
        val algorithm     = SignatureAlgorithms.forPublicKey(entry.getCertificate.getPublicKey)
        val csBuilder     = new JcaContentSignerBuilder(algorithm).setProvider(provider)
        val p10Signer     = csBuilder.build(entry.getPrivateKey)
        p10Builder.build(p10Signer)
      }
      .orDie
  }

}
