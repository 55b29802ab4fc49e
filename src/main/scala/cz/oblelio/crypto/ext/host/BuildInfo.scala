/*
 * Holds a fixed version string, which toString embeds in its text.
 */
package cz.oblelio.crypto.ext.host

case object BuildInfo {

  val version = "0.1.8"

  /**
   * Renders as "version: 0.1.8".
   */
  override val toString = f"version: $version"
}
