/*
 * Builds keyrings backed by JCE storage: a subclass opens the entry repository for a given
 * password, and apply wraps it in a Keyring carrying this factory's id, name, protection flag and
 * issuer config. The companion turns file existence checks into optional error messages.
 */
package cz.oblelio.crypto.ext.host.worker.jce

import cz.oblelio.crypto.ext.host.model.*
import cz.oblelio.crypto.ext.host.services.KeyringFactory
import zio.*

import java.io.File

abstract class JceKeyringFactory(
  override val id : KeyringId,
  override val name : String,
  val qscd : Boolean,
  override val passwordProtected : Boolean,
  issuerConfig : IssuerConfig
) extends KeyringFactory {

  /**
   * Subclasses open the storage here; a wrong password fails with InvalidPassword, and the
   * repository lives within the caller's Scope.
   */
  protected def makeEntryRepository(password: Option[Password]) : ZIO[Scope, InvalidPassword.type, KeyringEntryRepository]

  override def apply(password: Option[Password]): ZIO[Scope, InvalidPassword.type, Keyring] =
    makeEntryRepository(password)
      .map { repo =>
        new Keyring(this.id, this.name, this.passwordProtected)(repo, this.issuerConfig)
      }

  override protected def checkSpecs : UIO[Set[KeySpec]] =
    ZIO.succeed {
      // Plain RSA 2048 and 4096 are always offered, so a non-qscd keyring yields two specs and a
      // qscd one four.
      val s : collection.mutable.Set[KeySpec] = collection.mutable.Set.empty
      s.add(KeySpec.RSA(2048, false))
      s.add(KeySpec.RSA(4096, false))
      if (qscd) { // QSCD variants are offered only by a qscd keyring
        s.add(KeySpec.RSA(2048, true))
        s.add(KeySpec.RSA(4096, true))
      }
      s.to(Set)
    }
}

object JceKeyringFactory {

  /**
   * None means the file exists; otherwise a Czech message, with no location suffix for an empty
   * path, and a failing lookup becomes a message with the exception text, so the effect never
   * fails.
   */
  def ifPathExists(path : Task[Option[File]], description : String) : UIO[Option[String]] =
    path.map {
      case Some(f) if f.exists() => None
      case p =>
        val location = p.map(f => s""" [${f}]""").getOrElse("")
        Some(s"""Soubor ${description} nebyl nalezen${location}""")
    }.catchAll(t => ZIO.succeed(Some(s"""Chyba při kontrole existence souboru ${description}: ${t.getMessage}""")))

}
