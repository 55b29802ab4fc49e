/*
 * A reply that carries an id and a list of KeyStoreConfig entries.
 */
package cz.oblelio.crypto.ext.host.command

case class KeyStores(id: String, value: List[KeyStoreConfig]) extends Reply
