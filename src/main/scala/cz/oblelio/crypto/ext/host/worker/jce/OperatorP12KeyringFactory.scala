/*
 * Finds where the operator's PKCS 12 keyring file lives and provides a keyring factory for it as a
 * ZIO layer. On Windows it prefers the LOCALAPPDATA directory and falls back to AppData\Local
 * under the user's home. On other systems it uses a config directory under home. If no location
 * can be resolved, it fails with an IOException.
 */
package cz.oblelio.crypto.ext.host.worker.jce

import zio.*
import cz.oblelio.crypto.ext.host.model.{IssuerConfig, KeyringId}

import java.io.{File, IOException}
import java.nio.file.Path

class OperatorP12KeyringFactory(issuerConfig: IssuerConfig) extends P12KeyringFactory(
  KeyringId("oper"), "Oper PKCS 12", issuerConfig
):
  override protected def path: Task[File] = (System.os match
    case System.OS.Windows =>
      for {
        localAppData <- System.env("LOCALAPPDATA")
        home <- System.property("user.home")
      } yield localAppData.map(lad =>
        Path.of(lad, "oper.p12")
      ).orElse(
        home.map(h =>
          Path.of(h, "AppData", "Local", "oper.p12")
        )
      )
    case _ =>
      for {
        // Elsewhere the keyring is read from ~/.config/oblelio/oper.p12.
        home <- System.property("user.home")
      } yield home.map(h =>
        Path.of(h, ".config", "oblelio", "oper.p12")
      )
  ).map {
    _.map(_.toFile)
  }.someOrFail(
    IOException("Nelze najít cestu k souboru oper.p12")
  )

  override def toString(): String = "OperatorP12WorkerFactory"
object OperatorP12KeyringFactory:
  /**
   * Needs only an IssuerConfig and cannot fail.
   */
  val layer: ZLayer[IssuerConfig, Nothing, OperatorP12KeyringFactory] = ZLayer {
    for {
      issuerConfig <- ZIO.service[IssuerConfig]
    } yield new OperatorP12KeyringFactory(issuerConfig)
  }
