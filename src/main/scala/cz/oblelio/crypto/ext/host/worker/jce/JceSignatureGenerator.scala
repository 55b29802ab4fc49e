/*
 * Defines the contract for producing a signature over data with a private key entry.
 */
package cz.oblelio.crypto.ext.host.worker.jce

import zio.*

import java.security.KeyStore

trait JceSignatureGenerator:
  def sign(key: KeyStore.PrivateKeyEntry, data: Array[Byte]): UIO[Array[Byte]]
