package cz.oblelio.crypto.ext.host.command

/**
 * Získá podpisové certifikáty z úložiště.
 */
case class GetSigningCertificates(override val id: String,
                                  override val keyStoreId: String,
                                  override val password: Option[String],
                                  filter: KeyStoreFilter = KeyStoreFilter.All
                                 ) extends Command with KeyStoreCommand:

  type R = SigningCertificates
  override val name = "získání dostupných certifikátů z ůložiště"

  /**
   * Returns a copy with Some(pwd) as password, replacing any earlier one and keeping other fields.
   */
  override def withPassword(pwd: String): Command & KeyStoreCommand = copy(password = Some(pwd))
