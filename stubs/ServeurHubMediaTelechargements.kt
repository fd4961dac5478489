// Stand-in for the downloads part of HubMédia's server: per account, a job fetches an address itself
// (on a thread), then puts the file into the account's Mon espace or keeps it behind a link for the
// phone. An address it cannot reach ends the job in error. No conversion is made (the "audio" mode
// is only recorded).
package fr.qualefen.homelab

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID

/** Dossier Mon espace du compte (celui du WebDAV). */
internal fun ServeurHubMedia.espaceDe(c: ServeurHubMedia.Compte): File = File(dossier, c.email).apply { mkdirs() }

@Suppress("UNCHECKED_CAST")
private fun travauxDe(c: ServeurHubMedia.Compte): MutableList<JSONObject> = synchronized(c.donnees) {
    c.donnees.getOrPut("telechargements") { mutableListOf<JSONObject>() } as MutableList<JSONObject>
}

/** Nom du fichier : celui que donne le serveur distant, sinon la fin de l'adresse. */
private fun nomDe(cx: HttpURLConnection, url: URL): String {
    val dispo = cx.getHeaderField("Content-Disposition")?.substringAfter("filename=", "")?.trim('"', ' ')
    val nom = dispo?.takeIf { it.isNotBlank() }
        ?: URLDecoder.decode(url.path.substringAfterLast('/'), "UTF-8")
    return nom.replace('/', '_').replace('\\', '_').trim('.', ' ').ifBlank { "telechargement" }
}

internal fun ServeurHubMedia.routesTelechargements() {
    val fichiers = File(dossier, "telechargements")

    fun recuperer(c: ServeurHubMedia.Compte, t: JSONObject) {
        try {
            val url = URL(t.getString("url"))
            val cx = url.openConnection() as HttpURLConnection
            cx.connectTimeout = 5_000; cx.readTimeout = 15_000
            if (cx.responseCode !in 200..299) throw Exception("le site répond ${cx.responseCode}")
            val nom = nomDe(cx, url)
            val dest = if (t.getString("destination") == "espace") File(espaceDe(c), nom)
                else File(File(fichiers, t.getString("id")).apply { mkdirs() }, nom)
            cx.inputStream.use { i -> dest.outputStream().use { i.copyTo(it) } }
            synchronized(t) {
                t.put("nom", nom).put("taille", dest.length()).put("etat", "fini")
                if (t.getString("destination") == "telephone")
                    t.put("lien", "$adresse/telechargements/${t.getString("id")}/" + URLEncoder.encode(nom, "UTF-8").replace("+", "%20"))
            }
        } catch (e: Exception) {
            synchronized(t) { t.put("etat", "erreur").put("erreur", "Téléchargement impossible : ${e.message ?: e.javaClass.simpleName}") }
        }
    }

    route("plus/telechargements/ajouter") { a ->
        val url = a.corps.optString("url")
        if (!url.startsWith("http://") && !url.startsWith("https://")) return@route refus(400, "Adresse invalide")
        val destination = a.corps.optString("destination")
        if (destination != "espace" && destination != "telephone") return@route refus(400, "Destination inconnue")
        val t = JSONObject().put("id", UUID.randomUUID().toString()).put("url", url)
            .put("mode", a.corps.optString("mode", "video")).put("origine", a.corps.optString("origine"))
            .put("destination", destination).put("etat", "en_cours").put("cree", System.currentTimeMillis() / 1000)
        synchronized(a.c.donnees) { travauxDe(a.c).add(t) }
        Thread { recuperer(a.c, t) }.apply { isDaemon = true }.start()
        ok(JSONObject().put("ok", true).put("id", t.getString("id")))
    }

    route("plus/telechargements/liste") { a ->
        val l = synchronized(a.c.donnees) { travauxDe(a.c).toList() }
        ok(JSONObject().put("telechargements", JSONArray(l.map { synchronized(it) { JSONObject(it.toString()) } })))
    }

    // Le fichier fini, pour le téléphone : /telechargements/<id>/<nom>.
    autres.add { ex ->
        val p = ex.requestURI.path
        if (ex.requestMethod != "GET" || !p.startsWith("/telechargements/")) return@add false
        val f = File(fichiers, p.removePrefix("/telechargements/"))
        if (!f.isFile || !f.canonicalPath.startsWith(fichiers.canonicalPath)) { repondre(ex, 404, null); return@add true }
        ex.responseHeaders.set("Content-Type", "application/octet-stream")
        ex.sendResponseHeaders(200, if (f.length() == 0L) -1 else f.length())
        f.inputStream().use { it.copyTo(ex.responseBody) }
        true
    }
}
