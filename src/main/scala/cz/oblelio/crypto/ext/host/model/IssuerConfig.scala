/*
 * Holds predicates sorting signing certificates into operator or client, with a default offered as
 * a ZIO layer.
 */
package cz.oblelio.crypto.ext.host.model

import zio.*

case class IssuerConfig(
  operator: IssuerMatcher,
  client: IssuerMatcher,
)

object IssuerConfig:
  /**
   * Matching is by issuer-name prefix only.
   */
  val default = IssuerConfig(
    operator = _.issuerName.startsWith("OpereID"),
    client = _.issuerName.startsWith("ACAeID"),
  )

  val defaultLayer: ULayer[IssuerConfig] = ZLayer.succeed(default)
end IssuerConfig

trait IssuerMatcher:
  def matches(e: SigningCertificate): Boolean
end IssuerMatcher
