/*
 * Reply carrying the CSR text for an alias in the identified keystore.
 */
package cz.oblelio.crypto.ext.host.command

case class CSR(id : String, keyStoreId: String, alias : String, csr : String) extends Reply
