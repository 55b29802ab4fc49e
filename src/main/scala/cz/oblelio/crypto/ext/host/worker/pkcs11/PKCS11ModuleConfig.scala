/*
 * Holds a module's id, name, QSCD flag and per-OS library paths.
 */
package cz.oblelio.crypto.ext.host.worker.pkcs11

import zio.System.OS

final case class PKCS11ModuleConfig(
  id: String,
  name: String,
  qscd: Boolean,
  libraries: Map[OS, List[String]]
)
