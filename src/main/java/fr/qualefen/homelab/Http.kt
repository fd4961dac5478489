/*
 * Lists and downloads files from an HTTP directory index page and acts as a read-only Source.
 * Every request goes through ouvrir, which sets the timeouts and, when a user name is set, adds a
 * Basic Authorization header. lister fetches a folder's page, extracts the links with a regex,
 * drops parent, out-of-tree, external and duplicate links, and marks links ending in a slash as
 * folders. telecharger streams one file through Distant.copier, and every write operation throws
 * ErreurDistante.
 */
package fr.qualefen.homelab

import android.util.Base64
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Serveur de fichiers accessible en HTTP, lu comme un index de dossier : une page web
 * contenant une liste de liens.
 *
 * Source en lecture seule : envoi, suppression, création de dossier et renommage sont refusés.
 */
class Http(private val c: Connexion) : Source {
    override val ecriture = false
    /**
     * The base address always ends with a slash, so encoded relative paths can be appended to it
     * directly.
     */
    private val base = c.url.let { if (it.endsWith("/")) it else "$it/" }

    private fun ouvrir(u: URL): HttpURLConnection = (u.openConnection() as HttpURLConnection).apply {
        // Timeouts are in milliseconds: 10 s to connect and 60 s between reads.
        connectTimeout = 10000; readTimeout = 60000
        if (c.utilisateur.isNotEmpty()) {
            // Encodes "user:password" as UTF-8, then Base64 with NO_WRAP so the header stays on a
            // single line.
            val token = Base64.encodeToString("${c.utilisateur}:${c.mdp}".toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
            setRequestProperty("Authorization", "Basic $token")
        }
    }

    override fun lister(chemin: String): List<Entree> {
        val rel = chemin.trim(*charArrayOf())
        // Each path segment is URL-encoded, and "+" becomes "%20" because URLEncoder uses form
        // encoding. For example, "My Films" becomes "My%20Films/", and the trailing slash asks for
        // the folder index.
        val u = URL(base + if (rel.isEmpty()) "" else rel.split('/').joinToString("/", postfix = "/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") })
        val h = ouvrir(u)
        try {
            // Any status other than 200, including a redirect, raises ErreurDistante. The finally
            // block still disconnects.
            if (h.responseCode != 200) throw ErreurDistante("Erreur du serveur (${h.responseCode})")
            val html = h.inputStream.bufferedReader().readText()
            val resultats = mutableListOf<Entree>()
            Regex("", RegexOption.IGNORE_CASE).findAll(html).forEach { m ->
                val href = m.groupValues[1]
                if (href.startsWith("..")) return@forEach                       // lien vers le dossier parent
                // An absolute link is kept only when its resolved path lies under the current
                // folder's path.
                if (href.startsWith("/") && !URL(u, href).path.startsWith(u.path)) return@forEach
                if (href.contains("://") || href.startsWith("mailto:")) return@forEach  // liens externes
                val nom = href.trimEnd(*charArrayOf()).substringAfterLast('/').let { URLDecoder.decode(it, "UTF-8") }
                if (nom.isEmpty() || nom == ".") return@forEach
                // When a name occurs twice, only the first link for it is kept.
                if (resultats.any { it.nom == nom }) return@forEach
                resultats += Entree(nom, (chemin.trim(*charArrayOf()) + "/" + nom).trim(*charArrayOf()), dossier = href.endsWith("/"))
            }
            // Folders come first, then entries are sorted by name without regard to case.
            return resultats.sortedWith(compareBy({ !it.dossier }, { it.nom.lowercase() }))
        } finally { h.disconnect() }
    }

    @Throws(ErreurDistante::class, IOException::class)
    override fun telecharger(chemin: String, sortie: OutputStream, progres: (Long) -> Unit) {
        // The file path is encoded the same way as in lister, but without a trailing slash.
        val u = URL(base + chemin.trim(*charArrayOf()).split(*charArrayOf()).joinToString("/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") })
        val h = ouvrir(u)
        try {
            if (h.responseCode != 200) throw ErreurDistante("Erreur du serveur (${h.responseCode})")
            // use closes the response stream; the output stream stays open for the caller.
            h.inputStream.use { Distant.copier(it, sortie, progres) }
        } finally { h.disconnect() }
    }

    @Throws(ErreurDistante::class)
    override fun envoyer(chemin: String, entree: InputStream, taille: Long, progres: (Long) -> Unit): Unit =
        throw ErreurDistante("Un serveur HTTP est en lecture seule")
    override fun supprimer(e: Entree): Unit = throw ErreurDistante("Un serveur HTTP est en lecture seule")
    @Throws(ErreurDistante::class)
    override fun creerDossier(chemin: String): Unit = throw ErreurDistante("Un serveur HTTP est en lecture seule")
    override fun renommer(e: Entree, nouveauNom: String): Unit = throw ErreurDistante("Un serveur HTTP est en lecture seule")
}
