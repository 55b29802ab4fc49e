package cz.oblelio.crypto.ext.host.worker.jce

import cz.oblelio.crypto.ext.host.model.{InvalidPassword, Password}
import zio.{IO, Task, UIO, Unsafe, ZIO}
import zio.stm.TSemaphore

import java.io.{ByteArrayOutputStream, File, FileOutputStream, IOException}
import java.security.Provider

/**
 * Poskytovatel přístupu k úložišti klíčů [[JceKeyStore]] pro JCE [[BaseJceKeyStoreProvider]] jehož úložiště je pouze ve formě souboru.
 *
 * @param keyStoreType Typ úložiště (např. 'PKCS12')
 * @param keyStorePath Cesta k souboru s úložištěm. Pozor na správnou příponu specifickou pro daný typ úložiště!
 * @param create Vytvořit soubor s úložištěm pokud neexistuje?
 * @param refine    Zobecnění operace rafinace úložiště klíčů. Rafinace převádí chyby načtení úložiště
 *                  na chybu [[InvalidPassword]] nebo na defekt.
 */
trait FileBasedKeyStoreProvider(keyStoreType: String,
                                keyStorePath: File,
                                create: Boolean,
                                refine: Task[JceKeyStore] => IO[InvalidPassword.type, JceKeyStore] = _.orDie) {
    // Only classes mixing in BaseJceKeyStoreProvider can use this trait.
    self: BaseJceKeyStoreProvider =>

    final protected def acquireKeyStore(provider: Provider, password: Option[Password]): IO[InvalidPassword.type, JceKeyStore] =
        FileBasedKeyStoreProvider.lock.acquire.commit *> (for {
            // A failed existence check is a defect, never InvalidPassword.
            exists <- ZIO.attempt(keyStorePath.exists()).orDie
            result <-
                if (exists || create) {
                    // Neexistující soubor se nenačítá ani se nepoužije heslo, úložiště se vytvoří prázdné
                    JceKeyStore.loadRefined(
                        keyStoreType = keyStoreType,
                        provider = provider,
                        password = if (exists) password else None,
                        path = if (exists) Some(keyStorePath) else None,
                        refine = refine
                    )
                } else {
                    // With create off, a missing file ends as a defect rather than a typed error.
                    ZIO.die(new IOException("PKCS12 soubor neexistuje"))
                }
        } yield result).onError(_ => FileBasedKeyStoreProvider.lock.release.commit)

    /**
     * The store is written to memory first, so the existing file is truncated only once store has
     * succeeded. Any write failure becomes a defect, since release cannot fail. The file is then
     * free for the next command.
     */
    final override protected def releaseKeyStore(password: Option[Password])(ks: JceKeyStore): UIO[Unit] = {
        val bytes = new ByteArrayOutputStream()
        def outStream = ZIO.fromAutoCloseable(ZIO.attempt(new FileOutputStream(keyStorePath)))
        (ks.store(bytes, password) *> ZIO.scoped(outStream.flatMap(out => ZIO.attemptBlockingIO(bytes.writeTo(out))))).orDie
            .ensuring(FileBasedKeyStoreProvider.lock.release.commit)
    }
}

object FileBasedKeyStoreProvider {
    /**
     * The store is loaded on acquire and written whole on release, so one command at a time holds
     * it; concurrent commands would otherwise overwrite each other's changes.
     */
    private val lock: TSemaphore = Unsafe.unsafe(implicit u => TSemaphore.unsafe.make(1))
}
