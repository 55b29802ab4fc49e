/*
 * Groups the key pair, signature and certification request generators of one provider.
 */
package cz.oblelio.crypto.ext.host.worker.jce

trait JceProviderServices {
    def keyPairGenerator : JceKeyPairGenerator
    def signatureGenerator : JceSignatureGenerator
    def certificationRequestGenerator : JceCertificationRequestGenerator
}
