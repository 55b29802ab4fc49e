/*
 * Mixing this trait in registers a new Bouncy Castle provider as BC unless one already is, so
 * bcProvider may not be the registered instance.
 */
package cz.oblelio.crypto.ext.host.worker.jce

import org.bouncycastle.jce.provider.BouncyCastleProvider

import java.security.Security

trait EnsureBCProvider:
  val bcProvider: BouncyCastleProvider = new BouncyCastleProvider
  if Security.getProvider("BC") == null then
    Security.addProvider(bcProvider)
