/*
 * Defines AppEnv, the environment command handling needs, as just KeyringService.
 */
package cz.oblelio.crypto.ext

import cz.oblelio.crypto.ext.host.application.KeyringService

package object host {

  type AppEnv = KeyringService
}
