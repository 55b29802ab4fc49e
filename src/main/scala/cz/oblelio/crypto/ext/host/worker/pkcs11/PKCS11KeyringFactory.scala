/*
 * Exposes a configured PKCS#11 module as a KeyringFactory. The layer looks up the module's native
 * library for the current OS, loads and initializes it for the lifetime of the layer's Scope, and
 * wraps it in PKCS11KeyringFactory. If the library is missing or fails to load, the layer yields
 * UnavailablePKCS11KeyringFactory with a reason instead. The working factory opens the first
 * slot's token with the given password and hands it to a Keyring backed by
 * PKCS11KeyringEntryRepository. Both factories take their id, name and qscd flag from the same
 * module config.
 */
package cz.oblelio.crypto.ext.host
package worker.pkcs11

import model.*
import services.*

import org.xipki.pkcs11.wrapper.{PKCS11Constants, PKCS11Exception, PKCS11Module, PKCS11Token, Slot, Token}
import zio.*

import java.io.File
import scala.collection.mutable

class PKCS11KeyringFactory(
  module: PKCS11Module,
  issuerConfig: IssuerConfig,
  moduleConfig: PKCS11ModuleConfig
) extends KeyringFactory:

  /**
   * Both factories derive the id from the module config, so a module keeps the same KeyringId
   * whether or not it loaded.
   */
  override val id: KeyringId = KeyringId(moduleConfig.id)
  final def name: String = moduleConfig.name
  override val passwordProtected: Boolean = true
  final def qscd: Boolean = moduleConfig.qscd

  override def apply(
    password: Option[Password]
  ): ZIO[Scope, InvalidPassword.type, Keyring] =
    // Tokens are opened in read-write mode.
    val readOnly = false
    val getToken =
      for {
        // A missing slot or token is a defect, because the error channel only carries
        // InvalidPassword.
        slot <- firstSlot
          .orElseFail(RuntimeException("No slot found"))
          .orDie
        token <- slotToken(slot)
          .orElseFail(RuntimeException("No token found"))
          .orDie
        // Sessions close when the caller's Scope closes, so the returned Keyring is usable only
        // inside that scope.
        p11token <- ZIO.acquireRelease(
          ZIO
            .attempt {
              PKCS11Token(
                token,
                readOnly,
                password.map(p => p.value.toCharArray).orNull
              )
            }
            .refineOrDie {
              // Only an incorrect or invalid PIN becomes InvalidPassword; any other exception from
              // opening the token is a defect.
              case e: PKCS11Exception
                  if (e.getErrorCode == PKCS11Constants.CKR_PIN_INCORRECT || e.getErrorCode == PKCS11Constants.CKR_PIN_INVALID) =>
                InvalidPassword
            }
        )(t => ZIO.attempt(t.closeAllSessions()).ignoreLogged)
      } yield p11token
    getToken.map { token =>
      Keyring(
        id = id,
        name = name,
        passwordProtected = passwordProtected
      )(
        entryRepo = PKCS11KeyringEntryRepository(token),
        config = issuerConfig
      )
    }

  override protected def checkSpecs: UIO[Set[KeySpec]] =
    ZIO.succeed {
      val s: mutable.Set[KeySpec] = mutable.Set.empty
      // add default RSA keys
      s.add(KeySpec.RSA(size = 2048, signing = false))
      s.add(KeySpec.RSA(size = 4096, signing = false))
      // Example: with qscd false the set holds 2048 and 4096 RSA without signing; with qscd true
      // the same two sizes are also added with signing, four specs in all.
      if (qscd) {
        s.add(KeySpec.RSA(size = 2048, signing = true))
        s.add(KeySpec.RSA(size = 4096, signing = true))
      }
      s.to(Set)
    }

  /**
   * None means available and Some holds a reason. The slot and token lookups each fail with their
   * own reason, and success maps to None. absorb turns exceptions thrown while listing slots into
   * errors, so they become an initialization-error reason carrying the message.
   */
  override protected def checkAvailability: UIO[Option[String]] =
    firstSlot
      .orElseFail(Some("Nenalezen žádný slot"))
      .flatMap(slot =>
        slotToken(slot)
          .orElseFail(Some("Nenalezen žádný token"))
          .map(_ => None)
      )
      .merge
      .absorb
      .mapError(t => Some(s"Chyba inicializace: ${t.getMessage}"))
      .merge

  /**
   * Fails with None when getSlotList(true) returns no slot.
   */
  private def firstSlot: IO[Option[Nothing], Slot] =
    ZIO.fromOption(
      module.getSlotList(true).headOption
    )

  /**
   * A null token from the slot becomes a None failure.
   */
  private def slotToken(slot: Slot): IO[Option[Nothing], Token] =
    ZIO.fromOption(
      Option(slot.getToken)
    )

end PKCS11KeyringFactory

class UnavailablePKCS11KeyringFactory(
  moduleConfig: PKCS11ModuleConfig,
  reason: String
) extends KeyringFactory:

  override val id: KeyringId = KeyringId(moduleConfig.id)
  final def name: String = moduleConfig.name
  override val passwordProtected: Boolean = true
  final def qscd: Boolean = moduleConfig.qscd

  override protected def checkAvailability: UIO[Option[String]] =
    // Always reports the reason the module could not be loaded.
    ZIO.some(reason)

  override def apply(
    password: Option[Password]
  ): ZIO[Scope, InvalidPassword.type, Keyring] =
    // Dies because the error type only allows InvalidPassword.
    ZIO.dieMessage(s"""Unable to use PKCS11 keyring "$name", not available: $reason""")

  override protected def checkSpecs: UIO[Set[KeySpec]] =
    // Offers no key specs, since no module is loaded.
    ZIO.succeed(Set.empty)

end UnavailablePKCS11KeyringFactory

object PKCS11KeyringFactory:
  def libPath(
    moduleConfig: PKCS11ModuleConfig
  ): UIO[Option[File]] =
    // Files whose existence check throws are dropped; the first existing path in configured order
    // wins, and an OS with no entry yields None.
    ZIO
      .collectAllSuccesses(
        moduleConfig.libraries
          .getOrElse(System.os, Nil)
          .map(java.io.File(_))
          .map(f => ZIO.attempt(f -> f.exists()))
      )
      .map(_.find(_._2).map(_._1))

  def layer(
    moduleConfig: PKCS11ModuleConfig
  ): URLayer[Scope & IssuerConfig, KeyringFactory] = ZLayer.apply {
    // This layer never fails: any load error becomes an UnavailablePKCS11KeyringFactory carrying
    // the reason.
    for {
      issuerConfig <- ZIO.service[IssuerConfig]
      // The None from a missing library becomes the error, so it reaches the None case of the fold
      // below.
      pkcs11 <- libPath(moduleConfig).some
        .flatMap(p =>
          ZIO.acquireRelease(
            ZIO
              .attempt {
                // Initialization runs inside the acquire step, so a failing initialize is caught
                // by attempt and no release runs for it. A loaded module is finalized when the
                // layer's Scope closes, and errors from finalize are logged and ignored.
                val module = PKCS11Module.getInstance(p.getAbsolutePath)
                module.initialize()
                module
              }
              <* ZIO.logInfo(s"Loaded ${moduleConfig.name} PKCS#11 library from ${p}")
          )(m =>
            ZIO.attempt(m.finalize(null)).ignoreLogged
              <* ZIO.logInfo(s"Finalized ${moduleConfig.name} PKCS#11 library")
          )
        )
        .fold(
          {
            case None =>
              UnavailablePKCS11KeyringFactory(
                moduleConfig,
                "Knihovna PKCS#11 nenalezena"
              )
            case Some(_) =>
              UnavailablePKCS11KeyringFactory(
                moduleConfig,
                "Selhání při hledání knihovny PKCS#11"
              )
            // A Throwable from loading or initializing the module becomes a reason carrying its
            // message.
            case e: Throwable =>
              UnavailablePKCS11KeyringFactory(
                moduleConfig,
                s"Selhalo nahrání PKCS#11 knihovny: ${e.getMessage}"
              )
          },
          PKCS11KeyringFactory(
            _,
            issuerConfig,
            moduleConfig
          )
        )
    } yield pkcs11: KeyringFactory
  }
end PKCS11KeyringFactory
