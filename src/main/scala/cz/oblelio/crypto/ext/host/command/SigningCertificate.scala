package cz.oblelio.crypto.ext.host.command

import zio.json.*

import java.time.Instant

/**
 * Signing certificate as the reply SigningCertificates lists it.
 */
case class SigningCertificate(
  id: String,
  subjectName: String,
  issuerName: String,
  dn: String,
  issuerDn: String,
  serial: java.math.BigInteger,
  dateFrom: Instant,
  dateTo: Instant
)

object SigningCertificate:
  given JsonEncoder[SigningCertificate] = DeriveJsonEncoder.gen[SigningCertificate]
