/*
 * Lists keyring factories and looks them up by id in a fixed map that the layer reads from the ZIO
 * environment; an unknown id fails with KeyringNotFound.
 */
package cz.oblelio.crypto.ext.host.services

import cz.oblelio.crypto.ext.host.model.{KeyringId, KeyringNotFound}
import zio._

trait KeyringFactoryRegistry {
  def list: UIO[Set[KeyringFactory]]

  def apply(id: KeyringId): IO[KeyringNotFound.type, KeyringFactory]
}

class KeyringFactoryRegistryLive(factories: Map[KeyringId, KeyringFactory]) extends KeyringFactoryRegistry {
  override def list: UIO[Set[KeyringFactory]] =
    // Converting to a Set merges factories that compare equal, even when they are registered under
    // different ids.
    ZIO.succeed(this.factories.values.toSet)

  override def apply(id: KeyringId): IO[KeyringNotFound.type, KeyringFactory] =
    // A missing id gives None, which fromOption turns into a failure that is then replaced by
    // KeyringNotFound.
    ZIO.fromOption(this.factories.get(id)).mapError(_ => KeyringNotFound)
}

object KeyringFactoryRegistryLive {
  val layer: ZLayer[Map[KeyringId, KeyringFactory], Nothing, KeyringFactoryRegistryLive] = ZLayer {
    for {
      factories <- ZIO.service[Map[KeyringId, KeyringFactory]]
    } yield new KeyringFactoryRegistryLive(factories)
  }
}
