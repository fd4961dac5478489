/*
 * Performs listing, download, upload, deletion, folder creation and renaming on a remote FTP or
 * FTPS folder. Each public operation runs inside avec, which opens a new connection, logs in,
 * switches to passive binary mode, runs the action, then logs out and disconnects, so nothing
 * persists between calls. Caller paths are relative and complet places them under the starting
 * folder from the connection URL.
 */
package fr.qualefen.homelab

import java.io.InputStream
import java.io.OutputStream
import java.net.URL

import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.apache.commons.net.ftp.FTPSClient

/** Accès à un dossier distant en FTP ou FTPS. */
internal class Ftp(private val c: Connexion) : Source {
    override val ecriture = true

    /**
     * The scheme is rewritten to http before parsing; only host, port and path are read
     * afterwards.
     */
    private val u = URL(c.url.replaceFirst(Regex("", RegexOption.IGNORE_CASE), "http://"))
    private val dossierDepart = u.path.trim(*charArrayOf())

    private fun <T> avec(action: (FTPClient) -> T): T {
        val f = if (c.type == "") FTPSClient() else FTPClient()
        f.controlEncoding = "UTF-8"
        f.connectTimeout = 10000
        try {
            // URL reports -1 when no port is given, so the default 21 is used.
            f.connect(u.host, if (u.port > 0) u.port else 21)
            val identifiant = c.utilisateur.ifEmpty { "anonymous" }
            val motDePasse = c.mdp.ifEmpty { "anonymous@" }
            if (!f.login(identifiant, motDePasse)) throw ErreurDistante("Identifiant ou mot de passe refusé")
            if (f is FTPSClient) {
                f.execPBSZ(0)
                f.execPROT("")
            }
            f.enterLocalPassiveMode()
            f.setFileType(FTP.BINARY_FILE_TYPE)
            return action(f)
        } catch (e: ErreurDistante) {
            throw e
        } catch (e: Exception) {
            throw ErreurDistante("Connexion FTP impossible : ${e.message ?: e.javaClass.simpleName}")
        } finally {
            // Cleanup errors are swallowed so they never replace the action's result or exception.
            try {
                if (f.isConnected) {
                    f.logout()
                    f.disconnect()
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Empty parts are dropped, so an empty starting folder and an empty path give "/".
     */
    private fun complet(chemin: String): String = "/" + listOf(dossierDepart, chemin.trim(*charArrayOf())).filter { it.isNotEmpty() }.joinToString("/")

    /**
     * Folders come first, then names in case-insensitive order; folders get size -1 and a missing
     * timestamp becomes 0.
     */
    override fun lister(chemin: String): List<Entree> = avec { f ->
        f.listFiles(complet(chemin))
            .filter { it.name != "." && it.name != ".." }
            .map { Entree(it.name, "${chemin.trim(*charArrayOf())}/${it.name}".trim(*charArrayOf()), it.isDirectory, if (it.isDirectory) -1 else it.size, it.timestamp?.timeInMillis ?: 0) }
            .sortedWith(compareBy({ !it.dossier }, { it.nom.lowercase() }))
    }

    override fun telecharger(chemin: String, sortie: OutputStream, progres: (Long) -> Unit) = avec<Unit> { f ->
        val flux = f.retrieveFileStream(complet(chemin)) ?: throw ErreurDistante("Fichier introuvable")
        flux.use { Distant.copier(it, sortie, progres) }
        // Reads the server's final reply once the data stream is closed.
        f.completePendingCommand()
    }

    override fun envoyer(chemin: String, entree: InputStream, taille: Long, progres: (Long) -> Unit) = avec { f ->
        val flux = f.storeFileStream(complet(chemin)) ?: throw ErreurDistante("Envoi refusé par le serveur")
        flux.use { Distant.copier(entree, it, progres) }
        if (!f.completePendingCommand()) throw ErreurDistante("Envoi interrompu")
    }

    override fun supprimer(e: Entree) = avec { f -> effacer(f, complet(e.chemin), e.dossier) }

    /**
     * Children are removed depth-first so each directory is empty before removeDirectory.
     */
    private fun effacer(f: FTPClient, p: String, dossier: Boolean) {
        if (dossier) {
            f.listFiles(p).filter { it.name != "." && it.name != ".." }.forEach { effacer(f, "$p/${it.name}", it.isDirectory) }
            if (!f.removeDirectory(p)) throw ErreurDistante("Suppression refusée")
        } else if (!f.deleteFile(p)) throw ErreurDistante("Suppression refusée")
    }

    override fun creerDossier(chemin: String) = avec { f ->
        if (!f.makeDirectory(complet(chemin))) throw ErreurDistante("Création refusée")
    }

    override fun renommer(e: Entree, nouveauNom: String) = avec { f ->
        val parent = complet(e.chemin).substringBeforeLast('/')
        if (!f.rename(complet(e.chemin), "$parent/$nouveauNom")) throw ErreurDistante("Renommage refusé")
    }
}
