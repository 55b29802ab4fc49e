package cz.oblelio.crypto.ext.host.command

/**
 * Získá dostupná úložiště klíčů.
 */
case class GetKeyStores(override val id: String,
                        filter: KeyStoreFilter = KeyStoreFilter.All) extends Command:

  /**
   * Without an explicit filter, KeyStoreFilter.All applies; the reply is KeyStores.
   */
  type R = KeyStores
  override val name = "získání dostupných úložišť klíčů"
