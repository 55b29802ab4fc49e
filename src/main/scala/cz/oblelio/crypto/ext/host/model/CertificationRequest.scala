/*
 * Holds a key ID together with a csr kept as a String.
 */
package cz.oblelio.crypto.ext.host.model

case class CertificationRequest(id: KeyId,
                                csr: String) {

}
