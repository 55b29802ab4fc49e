/*
 * Wraps a mutable java.security.KeyStore in ZIO effects, keyed by KeyId instead of raw alias
 * strings. Java nulls come back as Option, and most Java exceptions become defects through orDie,
 * giving UIO signatures. The password-taking load paths and the companion's getInstance keep
 * errors in the Task error channel. A typical flow is the companion's loadRefined: it creates the
 * instance, loads it from a file or as empty, then lets a caller callback map the Throwable
 * failure to its own error type before the query and mutation methods are used on the same
 * underlying store.
 */
package cz.oblelio.crypto.ext.host.worker.jce

import java.io.FileInputStream
import java.security.Key
import java.security.KeyStore
import scala.jdk.CollectionConverters._
import zio._
import java.security.KeyStore.Entry
import java.security.cert.Certificate
import java.security.KeyStore.PrivateKeyEntry
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.X509CertificateHolder
import java.io.InputStream
import java.io.File
import java.security.Provider
import java.security.cert.X509Certificate
import cz.oblelio.crypto.ext.host.model.KeyId
import cz.oblelio.crypto.ext.host.model.Password
import cz.oblelio.crypto.ext.host.model.KeyringEntry
import cz.oblelio.crypto.ext.host.model.KeyPassword
import cz.oblelio.crypto.ext.host.model.SigningCertificate
/** Represents Java Cryptographic Extension (JCE) `java.security.KeyStore` */
final class JceKeyStore(keyStore: KeyStore):

    /** See [[java.security.KeyStore.aliases]] */
    def aliases(): UIO[Set[KeyId]] = ZIO.attempt {
        // The Java enumeration is copied into an immutable Scala Set before each alias is wrapped,
        // so later changes to the store do not show in the result.
        keyStore.aliases().asScala.toSet.map(KeyId.apply)
    }.orDie

    /** See [[java.security.KeyStore.containsAlias]] */
    def containsAlias(id: KeyId): UIO[Boolean] = ZIO.attempt(
        keyStore.containsAlias(id.value)
    ).orDie

    /** See [[java.security.KeyStore.entryInstanceOf]] */
    def entryInstanceOf(id: KeyId, clazz: Class[_ <: Entry]) = ZIO.attempt(
        keyStore.entryInstanceOf(id.value, clazz)
    ).orDie

    /** See [[java.security.KeyStore.getCertificate]] */
    def getCertificate(id: KeyId): UIO[Option[Certificate]] = ZIO.attempt(
        Option(keyStore.getCertificate(id.value))             // can return null, this is not forced by signature
    ).orDie
    
    /**
     * Certificates of any other type become None, just like a missing alias, so callers cannot
     * tell the two cases apart. For example, an alias that holds a non-X.509 certificate yields
     * None here, even though getCertificate returns Some for it.
     */
    def getX509Certificate(id: KeyId): UIO[Option[X509Certificate]] = 
        getCertificate(id).map: opt =>
            opt.collect[X509Certificate]:
                case cert: X509Certificate => cert                

    /** See [[java.security.KeyStoreSpi.engineGetEntry]] */
    def getEntry(
        id: KeyId, 
        password: Option[KeyPassword]
    ): UIO[Option[Entry]] = 
        // Option(...) turns a null from the provider, such as for an unknown alias, into None.
        // Exceptions such as a wrong password are not returned as errors but kill the fiber.
        ZIO.attempt(
            Option(keyStore.getEntry(id.value, password))     // passed directly into spi, can be null
        ).orDie

    /** See [[java.security.KeyStoreSpi.engineGetEntry]] with NULL password */
    def getEntry(id: KeyId): UIO[Option[Entry]] = getEntry(id, null) 

    /** See [[java.security.KeyStore.getEntry]]  */
    def getPrivateKeyEntry(
        id: KeyId, 
        password: Option[KeyPassword]
    ): UIO[Option[PrivateKeyEntry]] =
        // An entry that exists but is not a PrivateKeyEntry, such as a trusted-certificate or
        // secret-key entry, is turned into None.
        getEntry(id, password).map: opt =>
            opt.collect[PrivateKeyEntry]:
                case e: PrivateKeyEntry => e

    /** Like [[getEntry]] but returns [[KeyringEntry]] */
    def getKeyringEntry(id: KeyId): UIO[Option[KeyringEntry]] = 
        // Only the certificate stored under the alias is read, not the private key. The result is
        // None when the alias has no certificate or holds one that is not X.509.
        getX509Certificate(id).map: opt =>
            opt.map: cert =>
                KeyringEntry(
                    id,
                    SigningCertificate(id, cert, false)
                )

    /** See [[java.security.KeyStore.getKey]] */
    def getKey(id: KeyId, password: Option[KeyPassword]): UIO[Option[Key]] =
        // Key-recovery failures, such as a wrong password or an unrecoverable key, become defects
        // rather than typed errors.
        ZIO.attempt(
            Option(keyStore.getKey(id.value, password))       // can return null, this is not forced by signature
        ).orDie

    /** See [[java.security.KeyStore.getKey]] with NULL password */
    def getKey(id: KeyId): UIO[Option[Key]] =
        ZIO.attempt(
            Option(keyStore.getKey(id.value, null))           // can return null, this is not forced by signature
        ).orDie

    /** See [[java.security.KeyStore.getProvider]] */
    def getProvider(): Provider = 
        // Runs eagerly outside any effect, unlike most methods here.
        keyStore.getProvider()

    def getProviderName(): String =
        keyStore.getProvider().getName()

    /** See [[java.security.KeyStore.getType]] */
    def getType(): UIO[String] = 
        ZIO.attempt(keyStore.getType()).orDie

    /** See [[java.security.KeyStore.isCertificateEntry]] */
    def isCertificateEntry(id: KeyId): UIO[Boolean] = 
        ZIO.attempt(keyStore.isCertificateEntry(id.value)).orDie

    /** See [[java.security.KeyStore.isKeyEntry]] */
    def isKeyEntry(id: KeyId): UIO[Boolean] = 
        ZIO.attempt(keyStore.isKeyEntry(id.value)).orDie

    /** See [[java.security.KeyStore.setEntry]] */
    def setEntry(
        id: KeyId,
        entry: KeyStore.Entry,
        password: Option[KeyPassword]
    ): UIO[Unit] =
        ZIO.attempt(
            keyStore.setEntry(id.value, entry, password)
        ).orDie

    /** See [[java.security.KeyStore.setKeyEntry]] */
    def setKeyEntry( 
        id: KeyId,
        key: Key,
        password: Option[KeyPassword],
        chain: Array[java.security.cert.Certificate]
    ): UIO[Unit] =
        // Runs on ZIO's blocking thread pool, unlike the other setters, which run on the default
        // executor.
        ZIO.attemptBlockingIO(
            keyStore.setKeyEntry(id.value, key, password, chain)
        ).orDie

    /** 
      * See [[java.security.KeyStore.load]]
      * May perform blocking IO operation
      */
    def load(stream: InputStream, password: Option[Password]): Task[Unit] =
        // Errors stay in the Task error channel, so a wrong password or corrupt data can be
        // handled by the caller.
        ZIO.attemptBlockingIO(
            keyStore.load(stream, password)
        )

    /** 
      * See [[java.security.KeyStore.load]] with NULL password
      * May perform blocking IO operation
      */
    def load(stream: InputStream): Task[Unit] =
        // Although typed as Task, every failure is turned into a defect by orDie.
        ZIO.attemptBlockingIO(
            keyStore.load(stream, null)
        ).orDie

    /** Loads the key store from a file, closing the stream afterwards */
    def loadFromFile(path: File, password: Option[Password]): Task[Unit] = 
        // The scope makes sure the stream is closed once the load finishes, whether it succeeds or
        // fails. A failure to open the file stays a typed error, while a failure to close it
        // becomes a defect.
        ZIO.scoped:
            ZIO.acquireRelease(
                ZIO.attempt(
                    new FileInputStream(path)
                )
            )(
                i => ZIO.attempt(i.close()).orDie
            ).flatMap(load(_, password))
    /**
     * Passing a null stream to KeyStore.load sets up an empty store, which must happen before
     * entries can be added to a newly created instance.
     */
    def load(password: Option[Password]): Task[Unit] =
        load(null : InputStream, password)
    def load(path: Option[File], password: Option[Password]): Task[Unit] =
        // With a path, the store is read from that file. Without one, it is set up empty with the
        // given password.
        path match
            case Some(value) => loadFromFile(value, password)
            case None => load(password)

    /** Load action refined with provided callback */
    def loadRefined[E](
        path: Option[File],
        password: Option[Password],
        refine: Task[Unit] => IO[E, Unit]
    ): IO[E, Unit] = 
        // The callback gets the load effect itself, not its result, so it can also retry it, add a
        // timeout or otherwise wrap it, besides mapping the Throwable to E.
        refine(load(path, password))
   
    /** 
      * See [[java.security.KeyStore.store]] 
      * May perform blocking IO operation
      */
    def store(
        stream: java.io.OutputStream,
        password: Option[Password]
    ): Task[Unit] =
        ZIO.attemptBlockingIO(
            keyStore.store(stream, password)
        ).orDie

    /** See [[java.security.KeyStore.setCertificateEntry]] */
    def setCertificateEntry(id: KeyId, certificate: Certificate): UIO[Unit] = 
        ZIO.attempt {
            keyStore.setCertificateEntry(id.value, certificate)
        }.orDie

    /** See [[java.security.KeyStore.deleteEntry]] */
    def deleteEntry(id: KeyId): UIO[Unit] = 
        ZIO.attempt {
            keyStore.deleteEntry(id.value)
        }.orDie

end JceKeyStore

object JceKeyStore:

    /** See [[java.security.KeyStore.getInstance]] */
    def getInstance(keyStoreType: String, provider: Provider): Task[JceKeyStore] = 
        // A failure here, such as an unknown type for the provider, stays a typed error in the
        // Task.
        ZIO.attempt(
            KeyStore.getInstance(keyStoreType, provider)
        ).map(JceKeyStore(_))

    /** Initialization action refined with provided callback */
    def loadRefined[E](
        keyStoreType: String,
        provider: Provider,
        path: Option[File],
        password: Option[Password],
        refine: Task[JceKeyStore] => IO[E, JceKeyStore]
    ): IO[E, JceKeyStore] =
        // tap runs the load for its effect and then passes on the same instance, so a load failure
        // fails the whole effect. The refine callback covers both creation and loading.
        refine(
            getInstance(keyStoreType, provider)
                .tap(_.load(path, password))
        )

    /** 
      * Creates an instance of `java.security.cert.Certificate` 
      * from certificate raw data
      */
    def decodeCertificate(certificate: Array[Byte]): UIO[X509Certificate] = 
        ZIO.attempt {
            // The bytes are parsed as an encoded certificate structure. Malformed input throws
            // and, through orDie, becomes a defect rather than a typed error.
            val x509certificateHolder = new X509CertificateHolder(certificate)
            // Converts BouncyCastle's holder into the standard JCA X509Certificate type that the
            // rest of this class works with.
            val certConverter = new JcaX509CertificateConverter()
            certConverter.getCertificate(x509certificateHolder)
        }.orDie
end JceKeyStore
