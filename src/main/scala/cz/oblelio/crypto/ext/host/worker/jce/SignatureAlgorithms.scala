package cz.oblelio.crypto.ext.host.worker.jce

import java.security.interfaces.{ECPublicKey, RSAPublicKey}
import java.security.PublicKey

object SignatureAlgorithms {
  /**
   * Vrací jméno JCE algoritmu pro danou délku RSA klíče
   * @param bitLength délka klíče
   * @return jméno JCE algoritmu
   */
  def forRSAKey(bitLength: Int): String = {
    // Moduli of 4096 bits or more get SHA-384. For example, 3072 bits gives SHA256withRSA and 4096
    // gives SHA384withRSA.
    if(bitLength>=4096) {
      "SHA384withRSA"
    } else {
      "SHA256withRSA"
    }
  }

  /**
   * Vrací jméno JCE algoritmu pro daný veřejný klíč
   * @param key veřejný klíč
   * @return jméno JCE algoritmu
   */
  def forPublicKey(key: PublicKey): String = {
    key match {
      case rsa: RSAPublicKey => forRSAKey(rsa.getModulus.bitLength())
      case _: ECPublicKey => "SHA256withECDSA"
      // Other keys get an RSA algorithm name.
      case _ => "SHA256withRSA"
    }
  }

}
