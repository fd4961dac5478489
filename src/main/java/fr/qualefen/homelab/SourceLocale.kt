/*
 * Implements Source over a directory on the device, resolving each relative path against racine
 * and reporting failures as ErreurDistante. Every operation goes through fichier, with
 * Distant.copier moving the bytes for downloads and uploads. The companion lists candidate roots:
 * primary external storage plus readable entries under /storage.
 */
package fr.qualefen.homelab

import android.os.Environment
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream

// Stockage local de l'appareil (chemins relatifs à la racine).
class SourceLocale(val racine: File) : Source {

    override val ecriture: Boolean get() = racine.canWrite()

    /**
     * An empty path means the root itself.
     */
    fun fichier(chemin: String): File =
        if (chemin.isEmpty()) racine else File(racine, chemin)

    override fun lister(chemin: String): List<Entree> {
        val d = fichier(chemin)
        // listFiles returns null both for an unreadable folder and a missing one, so exists()
        // picks the message.
        val liste = d.listFiles() ?: throw ErreurDistante(
            if (d.exists()) "Accès refusé : autorise l'accès aux fichiers" else "Dossier introuvable"
        )
        // Dot-prefixed names are skipped. Folders come first, then entries sort by
        // case-insensitive name, and folders get size -1.
        return liste.filter { !it.name.startsWith(".") }.map { f ->
            Entree(f.name, joindreChemin(chemin, f.name), f.isDirectory,
                if (f.isDirectory) -1L else f.length(), f.lastModified())
        }.sortedWith(compareBy({ !it.dossier }, { it.nom.lowercase() }))
    }

    override fun ouvrirLecture(chemin: String): InputStream = FileInputStream(fichier(chemin))

    override fun telecharger(chemin: String, sortie: OutputStream, progres: (Long) -> Unit) {
        fichier(chemin).inputStream().use { Distant.copier(it, sortie, progres) }
    }

    override fun envoyer(chemin: String, entree: InputStream, taille: Long, progres: (Long) -> Unit) {
        var f = fichier(chemin)
        var n = 2
        // Never overwrites: if photo.jpg exists it tries photo (2).jpg, then photo (3).jpg, always
        // built from the original base name.
        while (f.exists()) {
            val ext = f.extension
            f = File(f.parentFile, fichier(chemin).nameWithoutExtension + " (" + n++ + ")" + (if (ext.isEmpty()) "" else ".$ext"))
        }
        try {
            f.outputStream().use { Distant.copier(entree, it, progres) }
        } catch (e: Exception) {
            // A failed copy removes the partial file and rethrows as ErreurDistante, passing one
            // already of that type through unchanged.
            f.delete()
            throw (e as? ErreurDistante) ?: ErreurDistante("Écriture impossible : " + e.message)
        }
    }

    override fun creerDossier(chemin: String) {
        val d = fichier(chemin)
        // An existing directory is accepted without error.
        if (!d.isDirectory && !d.mkdirs()) throw ErreurDistante("Création refusée")
    }

    override fun supprimer(e: Entree) {
        if (!fichier(e.chemin).deleteRecursively()) throw ErreurDistante("Suppression refusée")
    }

    override fun renommer(e: Entree, nouveauNom: String) {
        val f = fichier(e.chemin)
        if (!f.renameTo(File(f.parentFile, nouveauNom))) throw ErreurDistante("Renommage refusé")
    }

    companion object {
        fun volumes(): List<Pair<String, File>> {
            val l = ArrayList<Pair<String, File>>()
            l.add("Stockage de l'appareil" to Environment.getExternalStorageDirectory())
            File("/storage").listFiles()?.filter {
                it.isDirectory && it.name !in setOf("self", "emulated") && it.canRead()
            }?.forEach { l.add("Clé USB / disque (${it.name})" to it) }
            return l
        }
    }
}
