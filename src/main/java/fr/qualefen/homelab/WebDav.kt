/*
 * Talks to a WebDAV server through the shared OkHttp client. Listing sends a Depth 1 PROPFIND and
 * reads entries from the XML reply, while download, upload, delete and rename map to GET, PUT,
 * DELETE and MOVE. Each call builds its address with url() and adds Basic credentials in requete()
 * when a user name is set. Each call then goes through executer(), which turns transport failures
 * and unexpected status codes into ErreurDistante messages. base and racine are fixed at
 * construction and shared by all requests.
 */
package fr.qualefen.homelab

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale

import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import okio.BufferedSink

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Client WebDAV via OkHttp : parcours en PROPFIND Depth:1 (XML minimal),
 * téléversement PUT en streaming. Le chemin distant conserve ses sous-dossiers
 * (url encodée segment par segment).
 */
class WebDav(private val connexion: Connexion) : Source {
    override val ecriture = true

    private val base = if (connexion.url.endsWith("/")) connexion.url else "${connexion.url}/"
    /**
     * racine keeps only the path of base, e.g. "/dav/", which analyser strips to make paths
     * relative to the account root.
     */
    private val racine: String = URL(base).path

    private fun url(chemin: String): String {
        // Empty segments from repeated or edge slashes are dropped, and each segment is encoded on
        // its own so separators stay literal. URLEncoder writes spaces as "+", so they become %20;
        // "/a b//c/" yields base + "a%20b/c".
        val segments = chemin.trim('/').split('/').filter { it.isNotEmpty() }
            .joinToString("/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") }
        return base + segments
    }

    private fun requete(adresse: String, methode: String, corps: RequestBody? = null): Request.Builder {
        val r = Request.Builder().url(adresse).method(methode, corps)
        // With an empty user name no Authorization header is sent.
        if (connexion.utilisateur.isNotEmpty()) {
            r.header("Authorization", Credentials.basic(connexion.utilisateur, connexion.mdp, Charsets.UTF_8))
        }
        return r
    }

    /**
     * ok lists the accepted status codes; on success the caller owns the Response and must close
     * it, which every caller here does through use or close.
     */
    private fun executer(r: Request.Builder, vararg ok: Int): Response {
        val rep = try {
            ClientHttp.client.newCall(r.build()).execute()
        } catch (e: IOException) {
            throw ErreurDistante("Serveur injoignable (${e.message ?: e.javaClass.simpleName})")
        }
        if (!ok.contains(rep.code)) {
            val code = rep.code
            // Only the first 120 characters of the error body are kept, and a failure while
            // reading it is ignored so the status-based message is still thrown.
            val serveur = try {
                rep.body?.string()?.take(120)?.trim()
            } catch (e: Exception) {
                null
            }
            // The response is closed before throwing because the caller never receives it.
            rep.close()
            throw ErreurDistante(when (code) {
                401 -> "Identifiant ou mot de passe refusé"
                403 -> "Accès refusé"
                404 -> "Introuvable (le serveur est-il à jour ?)"
                409 -> "Opération impossible ici"
                507 -> "Espace plein (limite atteinte)"
                413 -> "Fichier trop gros pour le serveur"
                405 -> "Opération impossible ici"
                429 -> "Trop d'essais, réessaie dans 15 minutes"
                402 -> "Non inclus dans ton offre"
                else -> "Erreur du serveur ($code)" +
                    // jamais de HTML brut à l'utilisateur
                    serveur?.takeIf { it.isNotBlank() && !it.startsWith("<") }
                        ?.let { " : $it" }.orEmpty()
            })
        }
        return rep
    }

    override fun lister(chemin: String): List<Entree> {
        val corps = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<D:propfind xmlns:D=\"DAV:\"><D:prop><D:resourcetype/><D:getcontentlength/>" +
            "<D:getlastmodified/></D:prop></D:propfind>")
            .toRequestBody("application/xml; charset=utf-8".toMediaType())
        // The folder being listed is addressed as a collection, with a trailing slash.
        val adresse = url(chemin).let { if (it.endsWith("/")) it else "$it/" }
        // Both 207 Multi-Status and a plain 200 are accepted.
        executer(requete(adresse, "PROPFIND", corps).header("Depth", "1"),
            207, 200).use { rep -> return analyser(rep.body!!.byteStream(), chemin) }
    }

    /** Extrait les <response> : href, type, taille, date. Namespace-aware. */
    private fun analyser(flux: InputStream, chemin: String): List<Entree> {
        val parser = XmlPullParserFactory.newInstance().apply { isNamespaceAware = true }
            .newPullParser()
        parser.setInput(flux, "UTF-8")
        val res = mutableListOf<Entree>()
        // Per-response state, reset at every response start tag.
        var href = ""; var dossier = false; var taille = -1L; var date = 0L
        // balise names the element whose text is being read and is cleared at each end tag, so
        // stray text between elements is not attributed.
        var balise = ""
        val fmt = SimpleDateFormat("", Locale.US)
        // ici is the decoded path of the listed folder without a trailing slash, used to skip the
        // folder's own response that Depth 1 also returns.
        val ici = URLDecoder.decode(URL(url(chemin)).path, "UTF-8").trimEnd('/')
        while (parser.eventType != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> {
                    // Matching uses local names only, so any namespace prefix works.
                    balise = parser.name
                    if (balise == "response") { href = ""; dossier = false; taille = -1; date = 0 }
                    if (balise == "collection") dossier = true
                }
                // href is appended to rather than set, since one text node can arrive as several
                // TEXT events.
                XmlPullParser.TEXT -> {
                    val t = parser.text.trim()
                    when (balise) {
                        "href" -> href += t
                        "getcontentlength" -> taille = t.toLongOrNull() ?: -1
                        "getlastmodified" -> date = try {
                            fmt.parse(t)?.time ?: 0L
                        } catch (e: Exception) {
                            0L
                        }
                    }
                }
                XmlPullParser.END_TAG -> {
                    if (parser.name == "response" && href.isNotEmpty()) {
                        // href peut être absolu (https://hôte/...) : on n'en garde que le chemin
                        val chem = URLDecoder.decode(
                            if (href.startsWith("http")) URL(href).path else href, "UTF-8")
                        if (chem.trimEnd('/') != ici) { // pas le dossier lui-même
                            // An entry with an empty last segment is not added.
                            val nom = chem.trimEnd('/').substringAfterLast('/')
                            // chemin relatif à la racine du compte
                            val relatif = chem.removePrefix(URLDecoder.decode(racine, "UTF-8")).trim('/')
                            if (nom.isNotEmpty()) {
                                // Folders get size -1 whatever getcontentlength reported.
                                res.add(Entree(nom, relatif, dossier,
                                    if (dossier) -1 else taille, date))
                            }
                        }
                    }
                    balise = ""
                }
            }
            parser.next()
        }
        // Folders sort first because false orders before true, then names compare
        // case-insensitively.
        return res.sortedWith(compareBy({ !it.dossier }, { it.nom.lowercase() }))
    }

    override fun telecharger(chemin: String, sortie: OutputStream, progres: (Long) -> Unit) {
        executer(requete(url(chemin), "GET"), 200).use { rep ->
            rep.body!!.byteStream().use { Distant.copier(it, sortie, progres) }
        }
    }

    override fun envoyer(chemin: String, entree: InputStream, taille: Long, progres: (Long) -> Unit) {
        val corps = object : RequestBody() {
            override fun contentType() = "application/octet-stream".toMediaType()
            // taille is sent as the request length.
            override fun contentLength() = taille
            override fun isOneShot() = true   // flux unique, pas rejouable
            override fun writeTo(sink: BufferedSink) {
                Distant.copier(entree, sink.outputStream(), progres)
                sink.flush()
            }
        }
        // 201 and 204 are the usual success codes for creating or replacing a resource; the
        // response is closed at once since nothing is read from it.
        executer(requete(url(chemin), "PUT", corps), 200, 201, 204).close()
    }

    override fun supprimer(e: Entree) {
        // Folders are addressed with a trailing slash.
        executer(requete(url(e.chemin) + if (e.dossier) "/" else "", "DELETE"),
            200, 204).close()
    }

    override fun creerDossier(chemin: String) {
        executer(requete(url(chemin) + "/", ""), 200, 201).close()
    }

    override fun renommer(e: Entree, nouveauNom: String) {
        // dest keeps the parent folder: "photos/a.jpg" renamed to "b.jpg" gives "photos/b.jpg",
        // and a top-level item gives just the new name.
        val dest = e.chemin.substringBeforeLast('/', "").let {
            if (it.isEmpty()) nouveauNom else "$it/$nouveauNom" }
        executer(
            requete(url(e.chemin) + if (e.dossier) "/" else "", "MOVE")
                .header("Destination", url(dest) + if (e.dossier) "/" else "")
                .header("Overwrite", ""),
            200, 201, 204).close()
    }
}
