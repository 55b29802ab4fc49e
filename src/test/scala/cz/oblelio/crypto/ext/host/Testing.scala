package cz.oblelio.crypto.ext.host

import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.X509v3CertificateBuilder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JcaPEMWriter
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import zio.*

import java.io.{StringReader, StringWriter}
import java.math.BigInteger
import java.security.{KeyPair, KeyPairGenerator}
import java.security.cert.X509Certificate
import java.util.Date

/** Test helpers: running effects, a test CA issuing certificates for requests, CMS verification. */
object Testing {

  def run[E, A](effect: ZIO[Any, E, A]): A =
    Unsafe.unsafe { implicit u => Runtime.default.unsafe.run(effect).getOrThrowFiberFailure() }

  def pem(obj: AnyRef): String = {
    val sw = StringWriter()
    val pw = JcaPEMWriter(sw)
    pw.writeObject(obj)
    pw.close()
    sw.toString
  }

  case class CA(name: String) {
    val keys: KeyPair = { val g = KeyPairGenerator.getInstance("RSA"); g.initialize(2048); g.generateKeyPair() }
    private val serial = new java.util.concurrent.atomic.AtomicLong(1)
    val certificate: X509Certificate = sign(X500Name(s"CN=$name"), keys.getPublic.getEncoded)

    private def sign(subject: X500Name, publicKey: Array[Byte]): X509Certificate = {
      val now = java.lang.System.currentTimeMillis()
      val builder = X509v3CertificateBuilder(X500Name(s"CN=$name"), BigInteger.valueOf(serial.getAndIncrement()),
        Date(now - 60000), Date(now + 86400000L), subject,
        org.bouncycastle.asn1.x509.SubjectPublicKeyInfo.getInstance(publicKey))
      JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate)))
    }

    /** Issues a certificate for the key of a PEM or DER request. */
    def issue(csr: String | Array[Byte]): X509Certificate = {
      val p10 = csr match {
        case der: Array[Byte] => PKCS10CertificationRequest(der)
        case text: String     => PEMParser(StringReader(text)).readObject().asInstanceOf[PKCS10CertificationRequest]
      }
      sign(X500Name("CN=Jan Novák"), p10.getSubjectPublicKeyInfo.getEncoded)
    }
  }

  lazy val ca: CA = CA("OpereID Test CA")

  /** Whether a detached CMS signature verifies against the data with the given certificate. */
  def verifies(signature: Array[Byte], data: Array[Byte], cert: X509Certificate): Boolean = {
    val signed = CMSSignedData(CMSProcessableByteArray(data), signature)
    val signer = signed.getSignerInfos.getSigners.iterator().next()
    signer.verify(JcaSimpleSignerInfoVerifierBuilder().build(cert))
  }
}
