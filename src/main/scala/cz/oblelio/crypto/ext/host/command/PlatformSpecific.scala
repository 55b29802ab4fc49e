/*
 * Converts sequences of JVM X.509 certificates to and from JSON arrays of PEM strings, decoding
 * with the JDK certificate factory and encoding with Bouncy Castle's PEM writer; mixing in the
 * trait puts both givens in scope.
 */
package cz.oblelio.crypto
package ext.host.command

import zio.json.*

import java.io.*
import java.security.cert.*

import scala.util.Try

object PlatformSpecific:

  type X509Certificate = java.security.cert.X509Certificate

  trait X509CertificateCodecs:

    // Certificates are exchanged as a JSON array of PEM strings.
    given JsonDecoder[Seq[X509Certificate]] =
      JsonDecoder[Seq[String]].mapOrFail(input => {
        // Any parse or cast exception becomes a Left holding its message, so one bad entry fails
        // the whole array.
        Try {
          val factory = CertificateFactory.getInstance("X.509");

          input.map { c =>
            factory
              .generateCertificate(new ByteArrayInputStream(c.getBytes("UTF-8")))
              .asInstanceOf[X509Certificate]
          }
        }.toEither.left.map(e => e.getMessage)
      })

    given JsonEncoder[Seq[X509Certificate]] =
      JsonEncoder[Seq[String]].contramap { (certs: Seq[X509Certificate]) =>
        certs.map(cert => {

          import org.bouncycastle.openssl.jcajce.JcaPEMWriter

          val sw = StringWriter()
          val pw = JcaPEMWriter(sw)

          pw.writeObject(cert)
          // Closing flushes the PEM text into the StringWriter before it is read.
          pw.close()
          sw.close()
          sw.toString()
        })
      }
