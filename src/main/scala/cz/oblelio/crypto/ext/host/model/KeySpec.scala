package cz.oblelio.crypto.ext.host.model

/** Key specification for generating key in the keyring */
enum KeySpec(val name: String, val signingKey: Boolean):
  /**
   * The family name is fixed per case; signing becomes signingKey.
   */
  case RSA(size: Int, signing: Boolean) extends KeySpec("RSA", signing)
  case EC(specName: String, signing: Boolean) extends KeySpec("EC", signing)
