/*
 * Reply carrying raw signature bytes for an alias in the identified keystore.
 */
package cz.oblelio.crypto.ext.host.command

case class Signature(id : String, keyStoreId: String, alias: String, signature : Array[Byte]) extends Reply
