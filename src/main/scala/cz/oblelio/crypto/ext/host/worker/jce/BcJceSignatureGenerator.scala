/*
 * Produces detached CMS signatures over byte arrays with a key store private key entry, signing
 * through the given JCA provider. Each sign call builds a fresh CMS generator: the signature
 * algorithm comes from the certificate's public key, the signer info is bound to the entry
 * certificate, and the whole certificate chain is embedded. The encoding then runs on a blocking
 * thread.
 */
package cz.oblelio.crypto.ext.host.worker.jce

import org.bouncycastle.util.Store
import zio.*
import zio.ZIO.attemptBlockingIO

import java.security.cert.{Certificate, X509Certificate}
import java.security.{KeyStore, PrivateKey, Provider}
import java.util
import org.bouncycastle.cert.jcajce.JcaCertStore
import org.bouncycastle.cms.{CMSProcessableByteArray, CMSSignedDataGenerator}
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder
import org.bouncycastle.operator.jcajce.{JcaContentSignerBuilder, JcaDigestCalculatorProviderBuilder}
import org.bouncycastle.operator.{ContentSigner, DigestCalculatorProvider}

class BcJceSignatureGenerator(provider: Provider) extends JceSignatureGenerator:
  override def sign(entry: KeyStore.PrivateKeyEntry, data: Array[Byte]): UIO[Array[Byte]] =
    // Any failure, such as a non-X.509 certificate or an unsupported algorithm, becomes a defect
    // through orDie, which is what the UIO result type requires.
    sdGen(entry).flatMap(_(data)).orDie

  /**
   * Generator setup runs inside ZIO.attempt, so a ClassCastException or builder error becomes a
   * typed failure before any data is signed.
   */
  private def sdGen(entry: KeyStore.PrivateKeyEntry): Task[Array[Byte] => Task[Array[Byte]]] =
    for
      generator <- ZIO.attempt(sdGenerator(entry))
    yield data => {
      // detached signature: the content itself is not encapsulated
      attemptBlockingIO { generator.generate(new CMSProcessableByteArray(data), false).getEncoded }
    }

  private def algorithmForEntry(entry: KeyStore.PrivateKeyEntry): String = {
    SignatureAlgorithms forPublicKey entry.getCertificate.asInstanceOf[X509Certificate].getPublicKey
  }

  private def sdGenerator(entry: KeyStore.PrivateKeyEntry): CMSSignedDataGenerator = {
    val privateKey       = entry.getPrivateKey
    val cert             = entry.getCertificate.asInstanceOf[X509Certificate]
    val certificateChain = entry.getCertificateChain
    val algorithm        = algorithmForEntry(entry)
    val sdGenerator      = new CMSSignedDataGenerator()

    sdGenerator.addSignerInfoGenerator(
      signerInfoGenerator(
        signer(privateKey, algorithm),
        digestProvider(),
        cert
      )
    )

    // Embeds every chain certificate in the signed data, so a verifier can build the path without
    // extra lookups.
    sdGenerator.addCertificates(certStore(certificateChain))
    sdGenerator
  }

  private def signer(privateKey: PrivateKey, algorithm: String): ContentSigner =
    JcaContentSignerBuilder(algorithm)
      .setProvider(provider)
      .build(privateKey)

  private def digestProvider(): DigestCalculatorProvider =
    // The digest calculators are built without the given provider, so the builder's default lookup
    // supplies them.
    new JcaDigestCalculatorProviderBuilder().build()

  private def signerInfoGenerator(
      signer: ContentSigner,
      digest: DigestCalculatorProvider,
      certificate: X509Certificate
  ) =
    new JcaSignerInfoGeneratorBuilder(digest).build(signer, certificate)

  def certStore(certificateChain: Array[Certificate]): Store[?] =
    new JcaCertStore(util.Arrays.asList(certificateChain*))
