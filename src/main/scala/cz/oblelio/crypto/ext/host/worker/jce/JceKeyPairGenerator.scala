package cz.oblelio.crypto.ext.host.worker.jce

import cz.oblelio.crypto.ext.host.model._

import zio._

import java.security.{KeyPairGenerator, KeyStore, Provider}
import java.security.cert.X509Certificate
import java.security.spec.AlgorithmParameterSpec

trait JceKeyPairGenerator {

  /** Generate a new key pair with a self-signed certificate.
    *
    * The subject and issuer names in the certificate are placeholders derived from `alias`.
    *
    * Otherwise, ideally we would only generate the key pair and return a CSR.
    * However, [[java.security.KeyStore.PrivateKeyEntry]] requires a certificate chain.
    *
    * @param alias name used as a placeholder for subject and issuer name fields in the certificate
    * @param spec key specification
    */
  def generateKeyPair(alias: String, spec: KeySpec): UIO[KeyStore.PrivateKeyEntry]

}

class BcJceKeyPairGenerator(provider: Provider) extends JceKeyPairGenerator {

  /** Generate a new key pair with a self-signed certificate.
    *
    * The subject and issuer names in the certificate are placeholders derived from `alias`.
    *
    * Otherwise, ideally we would only generate the key pair and return a CSR.
    * However, [[java.security.KeyStore.PrivateKeyEntry]] requires a certificate chain.
    *
    * @param alias name used as a placeholder for subject and issuer name fields in the certificate
    * @param spec key specification
    */
  override def generateKeyPair(
      alias: String,
      spec: KeySpec
  ): UIO[KeyStore.PrivateKeyEntry] = {
    import java.security.spec.{RSAKeyGenParameterSpec, ECGenParameterSpec}

    // spec.name is passed as the KeyPairGenerator algorithm name, so it must be one the provider
    // accepts.
    spec match {
      // The RSA public exponent is F4, which is 65537.
      case KeySpec.RSA(keySize, signingKey) =>
        generateKeyPair(
          alias,
          spec.name,
          new RSAKeyGenParameterSpec(keySize, RSAKeyGenParameterSpec.F4),
          signingKey
        )

      case KeySpec.EC(specName, signingKey) =>
        generateKeyPair(alias, spec.name, new ECGenParameterSpec(specName), signingKey)
    }
  }

  def generateKeyPair(
      alias: String,
      algorithm: String,
      spec: AlgorithmParameterSpec,
      signingKey: Boolean
  ): UIO[KeyStore.PrivateKeyEntry] = {
    import java.security.cert.Certificate

    val keyGen   = KeyPairGenerator.getInstance(algorithm, provider)
    val certGen  = new BcJceCertificateGenerator(provider)
    
    // Key generation runs on the blocking pool because it can take a long time, especially for
    // RSA. A new generator is created on each call, so no state is shared between calls.
    ZIO.attemptBlocking {
      keyGen.initialize(spec)
      keyGen.generateKeyPair()
    }.flatMap { kp =>
      certGen.generateSelfSigned(alias, kp) map { (cert: X509Certificate) =>
        // PrivateKeyEntry rejects an empty chain, so the self-signed certificate is the chain's
        // only element.
        new KeyStore.PrivateKeyEntry(kp.getPrivate(), Array[Certificate](cert))
      }
    }.orDie
  }

}
