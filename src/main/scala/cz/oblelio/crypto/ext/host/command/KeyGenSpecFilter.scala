/*
 * Defines a closed set of filters that choose which key generation specs a command may use, plus
 * conversion to and from short text tokens. `matches` tests one spec against a filter, while
 * `filterSpecs` and `exactSpecIfSupported` apply a filter to a set. When no filter is given, both
 * fall back to an exact RSA 2048 filter.
 */
package cz.oblelio.crypto.ext.host.command

sealed trait KeyGenSpecFilter

object KeyGenSpecFilter {
  case object All                                     extends KeyGenSpecFilter
  case object OnlyRSA                                 extends KeyGenSpecFilter
  case object OnlyEC                                  extends KeyGenSpecFilter
  case class MinBitSecurity(minBits: Int)             extends KeyGenSpecFilter
  case class Exact(selectedSpec: KeyGenSpec)          extends KeyGenSpecFilter

  def matches(filter: KeyGenSpecFilter, spec: KeyGenSpec): Boolean = {
    filter match
      case All => true
      case OnlyRSA => spec.isInstanceOf[KeyGenSpec.RSA]
      case OnlyEC => spec.isInstanceOf[KeyGenSpec.EC]
      // each supported key type is rated by its approximate security strength in bits
      case MinBitSecurity(minBits) => spec match
        case KeyGenSpec.RSA(size) => size match
          // Example: MinBitSecurity(128) accepts RSA 3072, RSA 4096 and all three curves, but
          // rejects RSA 2048 because 128 > 112.
          case 2048 => minBits <= 112
          case 3072 => minBits <= 128
          case 4096 => minBits <= 140
          // RSA sizes outside this list never satisfy a minimum, even a minimum of zero.
          case _ => false

        case KeyGenSpec.EC(curveName) => curveName match
          case "secp256r1" => minBits <= 128
          case "secp384r1" => minBits <= 192
          case "secp521r1" => minBits <= 256
          case _ => false

        case _ => false

      case Exact(selectedSpec) => spec == selectedSpec
  }

  /**
   * Exact filters print in the same token form that fromString reads: `rsa:<size>` for RSA and the
   * bare curve name for EC.
   */
  def toString(filter: KeyGenSpecFilter): String = filter match
    case OnlyRSA => "only-rsa"
    case OnlyEC => "only-ec"
    case All => "all"
    case MinBitSecurity(minBits) => s"min-bit-security:$minBits"
    case Exact(KeyGenSpec.RSA(size)) => s"rsa:$size"
    case Exact(KeyGenSpec.EC(curveName)) => curveName

  def fromString(specFilterString: String): Option[KeyGenSpecFilter] = {
    specFilterString match
      case "only-rsa"                   => Some(OnlyRSA)
      case "only-ec"                    => Some(OnlyEC)
      case "all"                        => Some(All)
      // A non-numeric suffix yields None. Negative numbers are accepted.
      case s"min-bit-security:${minBits}" => minBits.toIntOption.map(MinBitSecurity.apply)

      case "rsa:2048"                   => Some(Exact(KeyGenSpec.RSA(2048)))
      case "rsa:3072"                   => Some(Exact(KeyGenSpec.RSA(3072)))
      case "rsa:4096"                   => Some(Exact(KeyGenSpec.RSA(4096)))

      case curveName @ "secp256r1"      => Some(Exact(KeyGenSpec.EC(curveName)))
      case curveName @ "secp384r1"      => Some(Exact(KeyGenSpec.EC(curveName)))
      case curveName @ "secp521r1"      => Some(Exact(KeyGenSpec.EC(curveName)))

      // Any other text, including other RSA sizes or curves, yields None.
      case _: String => None
  }

  val legacyDefault: KeyGenSpecFilter = Exact(KeyGenSpec.RSA(2048))

  /**
   * An absent filter means exact RSA 2048, not All.
   */
  def orLegacyDefault(filter: Option[KeyGenSpecFilter]): KeyGenSpecFilter = filter.getOrElse(KeyGenSpecFilter.legacyDefault)

  /**
   * Example: None with {RSA 2048, RSA 4096} gives {RSA 2048}.
   */
  def filterSpecs(specs: Set[KeyGenSpec], filter: Option[KeyGenSpecFilter]): Set[KeyGenSpec] = orLegacyDefault(filter) match
    case All => specs
    case nonAllFilter => specs.filter(matches(nonAllFilter, _))

  def exactSpecIfSupported(supported: Set[KeyGenSpec], filter: Option[KeyGenSpecFilter]): Option[KeyGenSpec] = orLegacyDefault(filter) match
    // Yields the selected spec only if `supported` contains it. Non-exact filters give None.
    case selected @ Exact(selectedSpec) => Option.when(filterSpecs(supported, Some(selected)).nonEmpty)(selectedSpec)
    case _ => None

  def preferredDefault(available: Set[KeyGenSpec]): Option[KeyGenSpec] = {
    // There is no fallback: without RSA 4096 the result is None.
    Option.when(available.contains(KeyGenSpec.RSA(4096)))(KeyGenSpec.RSA(4096))
  }
}
