/*
 * A reply that carries an id, a key store id and its list of SigningCertificate values.
 */
package cz.oblelio.crypto.ext.host.command

case class SigningCertificates(id: String, keyStoreId: String, certificates: List[SigningCertificate]) extends Reply
