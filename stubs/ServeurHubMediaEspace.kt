// Stand-in for Mon espace on HubMédia's server: each account's files as WebDAV at "/" (Basic
// e-mail:jeton; PROPFIND depth 1, GET, PUT with a quota, DELETE into the trash, MOVE, MKCOL) in the
// folder `dossier`/<email>, the trash (kept 30 days), share links (served at /partage/<jeton>) and
// the storage routes fichiers/espace and plus/espace/details. A folder asked with GET gives a plain
// index page of links, as file servers do.
package fr.qualefen.homelab

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/** Quota de Mon espace par offre (un test peut en donner un autre dans donnees["quota"]). */
internal fun quotaDe(c: ServeurHubMedia.Compte): Long =
    c.donnees["quota"] as? Long ?: if (c.groupe == "premium") 100L shl 30 else 5L shl 30

private class ElementCorbeille(val id: String, val chemin: String, val dossier: Boolean,
                               val taille: Long, val quand: Long)
private class Partage(val jeton: String, val chemin: String, val expire: Long, val mdp: String, var vues: Int)

@Suppress("UNCHECKED_CAST")
private fun corbeilleDe(c: ServeurHubMedia.Compte) = synchronized(c.donnees) {
    c.donnees.getOrPut("corbeille") { mutableListOf<ElementCorbeille>() } as MutableList<ElementCorbeille>
}

@Suppress("UNCHECKED_CAST")
private fun partagesDe(c: ServeurHubMedia.Compte) = synchronized(c.donnees) {
    c.donnees.getOrPut("partages") { mutableListOf<Partage>() } as MutableList<Partage>
}

private fun tailleDe(f: File): Long = f.walk().filter { it.isFile }.sumOf { it.length() }

/** Un nom libre à côté de `f` : « a (2).txt »… */
private fun libre(f: File): File {
    var g = f; var n = 2
    while (g.exists()) g = File(f.parentFile, f.nameWithoutExtension + " (" + n++ + ")" +
        (if (f.extension.isEmpty()) "" else "." + f.extension))
    return g
}

internal fun ServeurHubMedia.routesEspace() {
    val corbeilles = File(dossier, "corbeille")
    fun corbeilleFichiers(c: ServeurHubMedia.Compte) = File(corbeilles, c.email).apply { mkdirs() }
    val joursCorbeille = 30

    /** Le fichier d'un chemin relatif du compte, ou null s'il sort de son dossier. */
    fun fichierDe(c: ServeurHubMedia.Compte, chemin: String): File? {
        val racine = espaceDe(c).canonicalFile
        val f = File(racine, chemin.trim('/')).canonicalFile
        return if (f == racine || f.path.startsWith(racine.path + File.separator)) f else null
    }

    fun relatif(c: ServeurHubMedia.Compte, f: File) =
        f.canonicalFile.relativeTo(espaceDe(c).canonicalFile).invariantSeparatorsPath

    fun href(c: ServeurHubMedia.Compte, f: File): String =
        "/" + relatif(c, f).split('/').filter { it.isNotEmpty() }
            .joinToString("/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") } +
            if (f.isDirectory && relatif(c, f).isNotEmpty()) "/" else ""

    // ===== WebDAV =====
    val methodesDav = setOf("PROPFIND", "PUT", "DELETE", "MOVE", "MKCOL")
    val dateHttp = { t: Long -> SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("GMT") }.format(Date(t)) }

    fun propfind(ex: HttpExchange, c: ServeurHubMedia.Compte, f: File) {
        // The request body is never read, so the same properties come back whatever the client
        // asks for. A missing Depth header counts as 1, and any value but 0, infinity included,
        // lists only the direct children. WebDAV instead answers the properties named in the body
        // and treats a PROPFIND without Depth as infinity.
        val profondeur = ex.requestHeaders.getFirst("Depth") ?: "1"
        val liste = listOf(f) + if (f.isDirectory && profondeur != "0")
            f.listFiles().orEmpty().sortedBy { it.name } else emptyList()
        val xml = StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><D:multistatus xmlns:D=\"DAV:\">")
        for (g in liste) {
            xml.append("<D:response><D:href>").append(href(c, g).replace("&", "&amp;"))
                .append("</D:href><D:propstat><D:prop><D:resourcetype>")
                .append(if (g.isDirectory) "<D:collection/>" else "").append("</D:resourcetype>")
            if (g.isFile) xml.append("<D:getcontentlength>").append(g.length()).append("</D:getcontentlength>")
            xml.append("<D:getlastmodified>").append(dateHttp(g.lastModified())).append("</D:getlastmodified>")
                .append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>")
        }
        val octets = xml.append("</D:multistatus>").toString().toByteArray()
        ex.responseHeaders.set("Content-Type", "application/xml; charset=utf-8")
        ex.sendResponseHeaders(207, octets.size.toLong())
        ex.responseBody.write(octets)
    }

    fun put(ex: HttpExchange, c: ServeurHubMedia.Compte, f: File) {
        if (f.parentFile?.isDirectory != true) return repondre(ex, 409, null)
        if (f.isDirectory) return repondre(ex, 405, null)
        // Le corps est lu en entier avant de juger du quota (le client n'attend pas de réponse avant).
        val tmp = File.createTempFile("envoi", ".part", dossier)
        try {
            ex.requestBody.use { i -> tmp.outputStream().use { i.copyTo(it) } }
            val apres = tailleDe(espaceDe(c)) - (if (f.isFile) f.length() else 0L) + tmp.length()
            if (apres > quotaDe(c)) return repondre(ex, 507, null)
            val existait = f.exists()
            tmp.copyTo(f, overwrite = true)
            repondre(ex, if (existait) 204 else 201, null)
        } finally { tmp.delete() }
    }

    fun supprimer(ex: HttpExchange, c: ServeurHubMedia.Compte, f: File) {
        if (!f.exists()) return repondre(ex, 404, null)
        if (f == espaceDe(c).canonicalFile) return repondre(ex, 403, null)
        val e = ElementCorbeille(UUID.randomUUID().toString().take(12), relatif(c, f), f.isDirectory,
            tailleDe(f), System.currentTimeMillis() / 1000)
        if (!f.renameTo(File(corbeilleFichiers(c), e.id))) return repondre(ex, 500, null)
        synchronized(c.donnees) { corbeilleDe(c).add(e) }
        repondre(ex, 204, null)
    }

    fun deplacer(ex: HttpExchange, c: ServeurHubMedia.Compte, f: File) {
        if (!f.exists()) return repondre(ex, 404, null)
        val destination = ex.requestHeaders.getFirst("Destination") ?: return repondre(ex, 400, null)
        val d = fichierDe(c, URLDecoder.decode(URI(destination).rawPath.replace("+", "%2B"), "UTF-8"))
            ?: return repondre(ex, 403, null)
        if (d.parentFile?.isDirectory != true) return repondre(ex, 409, null)
        val existait = d.exists()
        if (existait && ex.requestHeaders.getFirst("Overwrite") == "F") return repondre(ex, 412, null)
        if (existait) d.deleteRecursively()
        if (!f.renameTo(d)) return repondre(ex, 500, null)
        repondre(ex, if (existait) 204 else 201, null)
    }

    fun creerDossier(ex: HttpExchange, f: File) {
        if (f.exists()) return repondre(ex, 405, null)
        if (f.parentFile?.isDirectory != true) return repondre(ex, 409, null)
        f.mkdir(); repondre(ex, 201, null)
    }

    fun envoyerFichier(ex: HttpExchange, f: File) {
        ex.responseHeaders.set("Content-Type", "application/octet-stream")
        ex.sendResponseHeaders(200, if (f.length() == 0L) -1 else f.length())
        f.inputStream().use { it.copyTo(ex.responseBody) }
    }

    // Un dossier demandé en GET : la page d'index habituelle des serveurs (une liste de liens).
    fun index(ex: HttpExchange, f: File) {
        val liens = f.listFiles().orEmpty().sortedBy { it.name }.joinToString("") {
            val n = URLEncoder.encode(it.name, "UTF-8").replace("+", "%20") + if (it.isDirectory) "/" else ""
            "<li><a href=\"$n\">${it.name}</a></li>"
        }
        val octets = "<html><body><ul><li><a href=\"../\">..</a></li>$liens</ul></body></html>".toByteArray()
        ex.responseHeaders.set("Content-Type", "text/html; charset=utf-8")
        ex.sendResponseHeaders(200, octets.size.toLong())
        ex.responseBody.write(octets)
    }

    autres.add { ex ->
        val auth = ex.requestHeaders.getFirst("Authorization")
        val basic = auth?.startsWith("Basic ") == true
        if (!basic && ex.requestMethod !in methodesDav) return@add false
        if (!basic) {
            ex.responseHeaders.set("WWW-Authenticate", "Basic realm=\"Mon espace\"")
            repondre(ex, 401, null); return@add true
        }
        val (email, jeton) = String(Base64.getDecoder().decode(auth!!.removePrefix("Basic ").trim()))
            .split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        val c = compteDuJeton(jeton)
        if (c == null) { repondre(ex, 401, null); return@add true }
        // Le jeton d'un compte ne donne pas accès à l'espace d'un autre.
        if (!c.email.equals(email, ignoreCase = true)) { repondre(ex, 403, null); return@add true }
        if ("mon_espace" !in c.options) { repondre(ex, 402, null); return@add true }
        val f = fichierDe(c, URLDecoder.decode(ex.requestURI.rawPath.replace("+", "%2B"), "UTF-8"))
        if (f == null) { repondre(ex, 403, null); return@add true }
        when (ex.requestMethod) {
            "PROPFIND" -> if (f.exists()) propfind(ex, c, f) else repondre(ex, 404, null)
            "GET" -> if (f.isFile) envoyerFichier(ex, f) else if (f.isDirectory) index(ex, f) else repondre(ex, 404, null)
            "PUT" -> put(ex, c, f)
            "DELETE" -> supprimer(ex, c, f)
            "MOVE" -> deplacer(ex, c, f)
            "MKCOL" -> creerDossier(ex, f)
            else -> repondre(ex, 405, null)
        }
        true
    }

    // Un lien de partage : /partage/<jeton>, avec ?mdp=… s'il est protégé.
    autres.add { ex ->
        val p = ex.requestURI.path
        if (ex.requestMethod != "GET" || !p.startsWith("/partage/")) return@add false
        val jeton = p.removePrefix("/partage/")
        val maintenant = System.currentTimeMillis() / 1000
        val trouve = synchronized(comptes) { comptes.values.toList() }.firstNotNullOfOrNull { c ->
            synchronized(c.donnees) { partagesDe(c).firstOrNull { it.jeton == jeton } }?.let { c to it }
        }
        val f = trouve?.let { (c, s) -> fichierDe(c, s.chemin) }
        if (trouve == null || trouve.second.expire < maintenant || f?.isFile != true) {
            repondre(ex, 404, null); return@add true
        }
        val s = trouve.second
        val mdp = ex.requestURI.rawQuery?.split('&')?.firstOrNull { it.startsWith("mdp=") }
            ?.let { URLDecoder.decode(it.removePrefix("mdp="), "UTF-8") } ?: ""
        if (s.mdp.isNotEmpty() && mdp != s.mdp) { repondre(ex, 403, null); return@add true }
        synchronized(trouve.first.donnees) { s.vues++ }
        envoyerFichier(ex, f)
        true
    }

    // ===== API =====
    route("fichiers/espace") { a ->
        ok(JSONObject().put("utilise", tailleDe(espaceDe(a.c))).put("quota", quotaDe(a.c)))
    }

    route("plus/espace/details") { a ->
        val racine = espaceDe(a.c)
        val contenu = racine.listFiles().orEmpty()
        val details = JSONArray()
        contenu.filter { it.isDirectory }.map { it.name to tailleDe(it) }.sortedByDescending { it.second }
            .forEach { (nom, t) -> details.put(JSONObject().put("nom", nom).put("taille", t)) }
        val aLaRacine = contenu.filter { it.isFile }.sumOf { it.length() }
        if (aLaRacine > 0) details.put(JSONObject().put("nom", "Fichiers à la racine").put("taille", aLaRacine))
        ok(JSONObject().put("utilise", tailleDe(racine)).put("quota", quotaDe(a.c))
            .put("fichiers", racine.walk().count { it.isFile })
            .put("details", details).put("corbeille", tailleDe(corbeilleFichiers(a.c))))
    }

    route("plus/corbeille/liste") { a ->
        val maintenant = System.currentTimeMillis() / 1000
        val l = synchronized(a.c.donnees) { corbeilleDe(a.c).toList() }
        ok(JSONObject().put("elements", JSONArray(l.map {
            JSONObject().put("id", it.id).put("chemin", it.chemin).put("dossier", it.dossier)
                .put("taille", it.taille).put("reste_jours", joursCorbeille - (maintenant - it.quand) / 86400)
        })))
    }

    route("plus/corbeille/restaurer") { a ->
        val id = a.corps.optString("id")
        val e = synchronized(a.c.donnees) { corbeilleDe(a.c).firstOrNull { it.id == id } }
            ?: return@route refus(404, "Élément introuvable dans la corbeille")
        val dest = fichierDe(a.c, e.chemin) ?: return@route refus(403, "Accès refusé")
        // Le dossier d'origine est recréé au besoin ; un nom déjà pris reçoit « (2) ».
        dest.parentFile?.mkdirs()
        val arrivee = libre(dest)
        if (!File(corbeilleFichiers(a.c), e.id).renameTo(arrivee)) return@route refus(500, "Restauration impossible")
        synchronized(a.c.donnees) { corbeilleDe(a.c).remove(e) }
        ok(JSONObject().put("ok", true).put("chemin", relatif(a.c, arrivee)))
    }

    route("plus/corbeille/vider") { a ->
        val id = a.corps.optString("id")
        val l = synchronized(a.c.donnees) {
            corbeilleDe(a.c).filter { id.isEmpty() || it.id == id }.also { corbeilleDe(a.c).removeAll(it) }
        }
        if (id.isNotEmpty() && l.isEmpty()) return@route refus(404, "Élément introuvable dans la corbeille")
        l.forEach { File(corbeilleFichiers(a.c), it.id).deleteRecursively() }
        ok(JSONObject().put("ok", true).put("supprimes", l.size))
    }

    fun lien(s: Partage) = "$adresse/partage/${s.jeton}"

    route("plus/partage/creer") { a ->
        val chemin = a.corps.optString("chemin").trim('/')
        if (fichierDe(a.c, chemin)?.isFile != true) return@route refus(404, "Fichier introuvable")
        val jours = a.corps.optInt("jours", 7)
        if (jours !in 1..30) return@route refus(400, "Durée invalide")
        val s = Partage(UUID.randomUUID().toString().replace("-", ""), chemin,
            System.currentTimeMillis() / 1000 + jours * 86400L, a.corps.optString("mdp"), 0)
        synchronized(a.c.donnees) { partagesDe(a.c).add(s) }
        ok(JSONObject().put("ok", true).put("lien", lien(s)).put("jeton", s.jeton).put("expire", s.expire))
    }

    route("plus/partage/liste") { a ->
        val maintenant = System.currentTimeMillis() / 1000
        val l = synchronized(a.c.donnees) {
            partagesDe(a.c).removeAll { it.expire < maintenant }; partagesDe(a.c).toList() }
        ok(JSONObject().put("partages", JSONArray(l.map {
            JSONObject().put("jeton", it.jeton).put("chemin", it.chemin).put("lien", lien(it))
                .put("expire", it.expire).put("mdp", it.mdp.isNotEmpty()).put("vues", it.vues)
        })))
    }

    route("plus/partage/supprimer") { a ->
        val jeton = a.corps.optString("jeton")
        val retire = synchronized(a.c.donnees) { partagesDe(a.c).removeAll { it.jeton == jeton } }
        if (retire) ok() else refus(404, "Lien introuvable")
    }
}
