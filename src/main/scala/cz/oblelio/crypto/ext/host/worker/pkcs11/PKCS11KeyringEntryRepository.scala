package cz.oblelio.crypto.ext.host.worker.pkcs11

import cz.oblelio.crypto.ext.host.model.*
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.pkcs.CertificationRequest
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cert.jcajce.JcaCertStore
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedDataGenerator
import org.bouncycastle.operator.ContentSigner
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import org.xipki.pkcs11.wrapper.{AttributeVector, KeyPairTemplate, Mechanism, PKCS11Token}
import org.xipki.pkcs11.wrapper.PKCS11Constants.*
import zio.{IO, NonEmptyChunk, UIO, ZIO}

import java.io.ByteArrayInputStream
import java.security.PublicKey
import java.security.interfaces.RSAPublicKey
import java.security.cert.{CertificateFactory, X509Certificate}
import java.security.spec.RSAPublicKeySpec

class PKCS11KeyringEntryRepository(token: PKCS11Token) extends KeyringEntryRepository:
    // scalafix:off DisableSyntax.throw
    // scalafix:off DisableSyntax.==
    // scalafix:off DisableSyntax.!
    // scalafix:off DisableSyntax.!=

    /**
     * Uloží první z dodaných certifikátů do security modulu pod zadaným identifikátorem KeyId.
     */
    override def install(
      id: KeyId,
      password: Option[KeyPassword],
      certificates: NonEmptyChunk[Array[Byte]]
    ): IO[InvalidPassword.type | EntryNotFound.type | UnusableEntry.type, Unit] =
        // Fails with EntryNotFound when no RSA public key has this id. Only the head certificate
        // is stored, as a public token object labelled eid-<id>.
        for
            // Nejprve ověříme existenci entity
            pubKey <- findPublicKeyById(id).someOrFail(EntryNotFound)

            // Uložíme první certifikát jako certifikát pro nový KeyringEntry
            _ <- ZIO.attempt(
                token.createObject(
                    AttributeVector.newX509Certificate
                        .id(id.getBytes)
                        .token(true)
                        .private_(false)
                        .label(s"eid-${id.value}")
                        .subject(X509CertificateHolder(certificates.head).getSubject.getEncoded)
                        .value(certificates.head)
                )
            ).orDie
        yield ()

    /**
     * Odstranění dat spojených s daným identifikátorem KeyId - data HSM a také entitu KeyringEntry.
     */
    override def remove(id: KeyId): IO[InvalidPassword.type | EntryNotFound.type, Unit] =
        // findById matches every object class carrying the id, so the key pair and the certificate
        // are destroyed together. An empty result fails with EntryNotFound before destroyObjects
        // is called.
        for
            // Najdeme handle všech potřebných HSM objektů
            ids <- findById(id)

            // Pro jistotu ověříme, že je máme co mazat
            _ <- ZIO.when(ids.isEmpty)(ZIO.fail(EntryNotFound))

            // Dané objekty zničíme
            _ <- ZIO.attempt(token.destroyObjects(ids*)).orDie
        yield ()

    /**
     * Vrací definici KeyringEntry pro daný identifikátor KeyId
     */
    override def apply(id: KeyId): IO[InvalidPassword.type | EntryNotFound.type, KeyringEntry] =
        for
            // Nejprve načteme x509Cert
            x509Cert <- findX509Certificate(id)
        yield KeyringEntry(id, SigningCertificate(id, x509Cert, passwordProtected = true))

    /**
     * Vrací seznam uložených KeyringEntry objektů
     */
    override def list: IO[InvalidPassword.type, List[KeyringEntry]] =
        // At most 10 public keys are returned, so keys beyond the first 10 the token yields never
        // appear in the list.
        for
            // Najdeme veřejné klíče (nejvýše 10)
            keys <- ZIO.attempt(token.findObjects(AttributeVector.newPublicKey, 10)).orDie

            // Načteme jejich identifikátory
            ids <- ZIO
                .foreach(keys)(key => ZIO.attempt(KeyId(token.getAttrValues(key, CKA_ID).id))).orDie

            // Načteme odpovídající KeyringEntry; položky bez certifikátu označíme jako necertifikované, ostatní chyby potlačíme
            entries <- ZIO.foreach(ids)(id =>
                apply(id).fold(
                    {
                        // apply fails with EntryNotFound only when no certificate object carries
                        // the id. Such a key is listed as uncertified, and any other error drops
                        // the entry.
                        case EntryNotFound => Some(UncertifiedEntry(id))
                        case _             => None
                    },
                    Some(_)
                )
            )
        yield entries.flatten.to(List)

    /**
     * Vytvoří v HSM nový pár klíčů dle dodané specifikace KeySpec
     */
    override def make(
      id: KeyId,
      password: Option[KeyPassword],
      spec: KeySpec
    ): IO[InvalidPassword.type | EntryAlreadyExists.type | InvalidSpec.type, Unit] =
        for
            // Mechanismus generování, délka klíče a příznak podepisovacího klíče
            mechSpec <- spec match
                case KeySpec.RSA(size, signing) =>
                    ZIO.succeed((CKM_RSA_PKCS_KEY_PAIR_GEN, size, signing))
                case _ =>
                    ZIO.fail(InvalidSpec)

            // Ověříme, že token daný mechanismus podporuje
            isSupported <- ZIO.attempt(token.supportsMechanism(mechSpec._1, CKF_GENERATE_KEY_PAIR)).orDie
            _ <- ZIO.unless(isSupported)(ZIO.fail(InvalidSpec))

            // Pod daným identifikátorem nesmí nic existovat
            _ <- ZIO.unlessZIO(findById(id).map(_.isEmpty))(ZIO.fail(EntryAlreadyExists))

            // Vygenerujeme pár klíčů
            _ <- ZIO.attempt {
                val size = mechSpec._2
                val signing = mechSpec._3
                val mech = Mechanism(mechSpec._1)
                val template = KeyPairTemplate(CKK_RSA)
                    .token(true)
                    .id(id.getBytes)
                    .labels(s"eid-${id.value}")
                // With signing = true the keys are limited to sign/verify. Encrypt, decrypt,
                // derive, wrap and unwrap are enabled only for non-signing keys.
                template.publicKey()
                    .modulusBits(size)
                    .verify(true)
                    .verifyRecover(true)
                    .encrypt(!signing)
                    .derive(!signing)
                    .wrap(!signing)
                template.privateKey()
                    .sensitive(true)
                    .private_(true)
                    .sign(true)
                    .signRecover(true)
                    .decrypt(!signing)
                    .derive(!signing)
                    .unwrap(!signing)
                token.generateKeyPair(mech, template)
            }.orDie
        yield ()

    /**
     * Vygeneruje žádost o certifikát (PKCS#10) pro daný identifikátor KeyId
     */
    override def csr(id: KeyId, password: Option[KeyPassword]): IO[InvalidPassword.type | EntryNotFound.type, Array[
        Byte
    ]] =
        for
            // Načtení veřejného a privátního kličě
            pubKeyOpt <- findPublicKeyById(id)
            // Both halves of the pair must exist. A missing public or private key gives
            // EntryNotFound.
            pubKey <- ZIO.fromOption(pubKeyOpt).orElseFail(EntryNotFound)
            privKeyOpt <- findPrivateKeyById(id)
            privKey <- ZIO.fromOption(privKeyOpt).orElseFail(EntryNotFound)

            // Načtení atributů veřejného kličě
            rsaPubKey <- ZIO.attempt {
                // The token handle is not a Java key, so the RSA public key is rebuilt from its
                // modulus and exponent. The "BC" provider must be registered, or getInstance
                // throws and the effect dies.
                val attrValues = token.getAttrValues(pubKey, CKA_MODULUS, CKA_PUBLIC_EXPONENT)
                val factory = java.security.KeyFactory.getInstance("RSA", "BC")
                factory.generatePublic(new RSAPublicKeySpec(attrValues.modulus, attrValues.publicExponent))
                    .asInstanceOf[RSAPublicKey]
            }.orDie

            // Vytvoření CertificationRequest
            csr <- ZIO.attempt {
                val certInfo = new CertificationRequestInfo(
                    X500Name(s"CN=${id.value}"),
                    SubjectPublicKeyInfo.getInstance(rsaPubKey.getEncoded),
                    null
                )
                val (sigMech, sigAlg) = selectSignatureForPublicKey(rsaPubKey)
                // CKM_SHA*_RSA_PKCS hashes inside the token, so the full DER encoding of the
                // request info is passed, not a digest.
                val signed = token.sign(sigMech, privKey, certInfo.getEncoded("DER"))

                PKCS10CertificationRequest(CertificationRequest(certInfo, sigAlg, DERBitString(signed)))
            }.orDie
        yield csr.getEncoded

    /**
     * Metoda podepíše daná data.
     *
     * Výsledkem je CMS SignedData bez přiložených dat, obsahující certifikát podepisujícího.
     */
    override def sign(
      id: KeyId,
      password: Option[KeyPassword],
      data: Array[Byte]
    ): IO[InvalidPassword.type | EntryNotFound.type, Array[Byte]] =
        for
            // Načtu privátní klíč pro podpis
            privKeyOpt <- findPrivateKeyById(id)
            privKey <- ZIO.fromOption(privKeyOpt).orElseFail(EntryNotFound)

            // Načtu x509Cert s příslušným veřejným klíčem
            cert <- findX509Certificate(id)

            // Připravíme podepisovací funkci
            runtime <- ZIO.runtime[Any]
            contentSigner <- ZIO.attempt {
                val (mech, sigAlg) = selectSignatureForPublicKey(cert.getPublicKey)
                new ContentSigner:
                    // The signer collects every byte written to it in this buffer, and
                    // getSignature signs all of them.
                    val out = new java.io.ByteArrayOutputStream()
                    override def getOutputStream: java.io.OutputStream = out

                    // ContentSigner je synchronní rozhraní, podpis v HSM se proto spouští blokujícím voláním přes runtime
                    override def getSignature: Array[Byte] =
                        // BouncyCastle calls getSignature synchronously after writing the bytes to
                        // sign into out, so the token call is run blocking on the captured
                        // runtime. getOrThrow turns a token failure into an exception inside
                        // generate, which the orDie around it turns into a defect.
                        zio.Unsafe.unsafe { implicit unsafe =>
                            runtime.unsafe
                                .run(ZIO.attempt(token.sign(mech, privKey, out.toByteArray)))
                                .getOrThrow()
                        }

                    override def getAlgorithmIdentifier: AlgorithmIdentifier = sigAlg
            }.orDie

            // Vygeneruji samotný CMSSignedData kontejner
            sig <- ZIO.attempt {
                val sdGenerator = CMSSignedDataGenerator()
                val siGenerator = JcaSignerInfoGeneratorBuilder(JcaDigestCalculatorProviderBuilder().build()).build(
                  contentSigner,
                  cert
                )
                sdGenerator.addSignerInfoGenerator(siGenerator)
                sdGenerator.addCertificates(new JcaCertStore(java.util.Arrays.asList(cert)))
                // false means detached: the SignedData carries no content, so a verifier must
                // supply the original data. The signer certificate is embedded by the line above.
                sdGenerator.generate(new CMSProcessableByteArray(data), false).getEncoded()
            }.orDie
        yield sig

    private def findX509Certificate(id: KeyId): IO[EntryNotFound.type, X509Certificate] =
        for
            // Nejprve načtu HSM handle pro daný objekt
            certOpt <- findCertById(id)
            cert <- ZIO.fromOption(certOpt).orElseFail(EntryNotFound)

            // Než ho převedu do podoby X509Certificate
            x509Cert <- ZIO.attempt {
                // This needs the "BC" provider too. Bytes that do not parse as X.509 die rather
                // than fail with EntryNotFound.
                val factory = CertificateFactory.getInstance("X.509", "BC")
                val value = token.getAttrValues(cert, CKA_VALUE).value
                factory.generateCertificate(new ByteArrayInputStream(value)).asInstanceOf[X509Certificate]
            }.orDie
        yield x509Cert

    /**
     * Metoda vrátí interní identifikátor certifikátu s daným identifikátorem keyringu
     */
    private def findCertById(id: KeyId): UIO[Option[Long]] =
        findOneById(AttributeVector.newX509Certificate.id(id.getBytes))

    /**
     * Metoda vrátí interní identifikátor veřejného klíče s daným identifikátorem keyringu
     */
    private def findPublicKeyById(id: KeyId): UIO[Option[Long]] =
        findOneById(AttributeVector.newRSAPublicKey.id(id.getBytes))

    /**
     * Metoda vrátí interní identifikátor privátního klíče s daným identifikátorem keyringu
     */
    private def findPrivateKeyById(id: KeyId): UIO[Option[Long]] =
        findOneById(AttributeVector.newRSAPrivateKey.id(id.getBytes))

    /**
     * Vyhledá první HSM objekt splňující dodaná kritéria
     */
    private def findOneById(attributes: AttributeVector): UIO[Option[Long]] =
        // The limit of 1 means that when several objects match, the one returned is whichever the
        // token lists first.
        for result <- ZIO.attempt(token.findObjects(attributes, 1)).orDie
        yield result.headOption

    /**
     * Vrátí handly všech HSM objektů s daným identifikátorem keyringu
     */
    private def findById(id: KeyId): UIO[List[Long]] =
        for result <- ZIO.attempt(token.findAllObjects(AttributeVector().id(id.getBytes))).orDie
        yield result.to(List)

    /**
     * Vrátí vhodný podpisový mechanismus a algoritmus podle typu a délky klíče
     */
    private def selectSignatureForPublicKey(publicKey: PublicKey): (Mechanism, AlgorithmIdentifier) =
        val finder = DefaultSignatureAlgorithmIdentifierFinder()
        publicKey match
            case rsaPublicKey: RSAPublicKey =>
                // Keys of 4096 bits or more get SHA-384, smaller ones SHA-256: a 2048- or 3072-bit
                // modulus gives SHA256withRSA, a 4096-bit one gives SHA384withRSA. A non-RSA key
                // matches no case and throws MatchError, which both callers turn into a defect.
                if rsaPublicKey.getModulus.bitLength() >= 4096 then
                    (Mechanism(CKM_SHA384_RSA_PKCS), finder.find("SHA384withRSA"))
                else (Mechanism(CKM_SHA256_RSA_PKCS), finder.find("SHA256withRSA"))

    // scalafix:on DisableSyntax.throw
    // scalafix:on DisableSyntax.==
    // scalafix:on DisableSyntax.!
    // scalafix:on DisableSyntax.!=
