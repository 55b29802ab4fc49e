/*
 * Selects keyring factories from a registry by a filter and opens a keyring by id. `list` filters
 * the registry's factory set, `apply` delegates opening to the factory looked up by id, and
 * `layer` builds the collection from the registry service.
 */
package cz.oblelio.crypto.ext.host.services

import cz.oblelio.crypto.ext.host.model.KeyringFilter.{Any, AnyQSCD, ById}
import cz.oblelio.crypto.ext.host.model.{InvalidPassword, Keyring, KeyringFilter, KeyringId, KeyringNotFound, Password}
import zio.{Scope, UIO, ZIO, ZLayer}

class KeyringCollection(factories: KeyringFactoryRegistry) {
  def list(filter: KeyringFilter): UIO[Set[KeyringFactory]] = {
    def applyFilter(filter: KeyringFilter)(all: Set[KeyringFactory]) = filter match
      case Any            => all
      case AnyQSCD        => all.filter(_.qscd)
      // No error is raised here: an id that no factory carries yields an empty set.
      case ById(id)       => all.filter(_.id == id)

    factories.list.map(applyFilter(filter))
  }

  def apply(id: KeyringId, password: Option[Password]): ZIO[Scope, InvalidPassword.type | KeyringNotFound.type, Keyring] =
    // Lookup and opening failures both surface in the error union, and the keyring stays bound to
    // the caller's Scope.
    factories(id).flatMap(_.apply(password))
}

object KeyringCollection {
  val layer = ZLayer {
    for {
      factories <- ZIO.service[KeyringFactoryRegistry]
    } yield new KeyringCollection(factories)
  }
}
