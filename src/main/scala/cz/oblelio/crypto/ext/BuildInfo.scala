package cz.oblelio.crypto.ext

/**
 * Info o verzi.
 */
case object BuildInfo:
  val version = "0.1.8"
  /**
   * Printing the object yields "version: 0.1.8" rather than "BuildInfo".
   */
  override val toString = s"version: $version"
