/*
 * Builds a JceKeyStoreProvider from an optional password, without failing.
 */
package cz.oblelio.crypto.ext.host.worker.jce

import cz.oblelio.crypto.ext.host.model.Password
import zio.UIO

trait JceKeyStoreProviderFactory:
  def make(password: Option[Password]): UIO[JceKeyStoreProvider]
