/*
 * Status record for a keyring factory, with its supported key specs, password protection and any
 * error.
 */
package cz.oblelio.crypto.ext.host.services

import cz.oblelio.crypto.ext.host.model.{KeySpec, KeyringId}

case class KeyringFactoryStatus(
  id: KeyringId,
  name: String,
  errorMessage: Option[String],
  specs: Set[KeySpec],
  passwordProtected: Boolean
) {

  /**
   * Available exactly when no error message is present.
   */
  val available: Boolean = errorMessage.isEmpty

}
