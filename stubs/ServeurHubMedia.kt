// Stand-in for HubMédia's own server (the account API and Mon espace's WebDAV), which cannot be had
// here. It runs in-process on 127.0.0.1 and a free port, keeps its state in memory (files in a
// temporary folder) and computes every answer from the requests it gets. Billing and sign-in are
// plain stand-ins: any e-mail makes a "gratuit" account on first use, nobody is ever paid.
// The route modules lie beside it (ServeurHubMedia*.kt).
package fr.qualefen.homelab

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.Executors

class ServeurHubMedia(
    /** L'adresse e-mail qui reçoit un compte administrateur. */
    val emailAdmin: String = "admin@hubmedia.test",
) {
    class Appareil(val id: String, var nom: String, var type: String, var vu: Long, var jeton: String)

    class Compte(val email: String, var mdp: String) {
        var prenom = email.substringBefore('@').replaceFirstChar { it.uppercase() }
        var groupe = "gratuit"
        var admin = false
        val options = mutableListOf("fichiers_telephone", "serveurs_fichiers", "mon_espace")
        val bloquees = mutableListOf<String>()
        /** Les appareils connectés, par install_id. */
        val appareils = LinkedHashMap<String, Appareil>()
        /** Tout ce que les modules gardent pour ce compte. */
        val donnees = HashMap<String, Any>()

        /** La réponse d'une connexion (même forme pour l'appairage). */
        fun reponse(jeton: String): JSONObject = JSONObject().put("jeton", jeton).put("email", email)
            .put("prenom", prenom).put("groupe", groupe).put("admin", admin)
            .put("options", org.json.JSONArray(options)).put("bloquees", org.json.JSONArray(bloquees))
    }

    /** Un appel de l'API : le compte du jeton (null pour une route libre sans jeton) et le corps. */
    class Appel(val compte: Compte?, val jeton: String?, val corps: JSONObject) {
        val c: Compte get() = compte!!
    }

    private class Route(val libre: Boolean, val traiter: (Appel) -> Pair<Int, JSONObject?>)

    val comptes = LinkedHashMap<String, Compte>()
    private val jetons = HashMap<String, Compte>()
    private val routes = HashMap<String, Route>()
    /** Dossier des fichiers (Mon espace, téléchargements). */
    val dossier: File = Files.createTempDirectory("serveur-hubmedia").toFile()
    /** Les routes de l'API appelées, dans l'ordre. */
    val appels: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())
    /** Ce qu'un module sert hors de /api (WebDAV de Mon espace, liens de fichiers…). */
    val autres = ArrayList<(HttpExchange) -> Boolean>()

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val port: Int get() = http.address.port
    val adresse: String get() = "http://127.0.0.1:$port"
    /** Ce que l'application met dans la préférence « serveur ». */
    val api: String get() = "$adresse/api"

    init {
        http.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        http.createContext("/") { ex ->
            try {
                if (ex.requestURI.path.startsWith("/api/")) traiterApi(ex)
                else if (autres.none { it(ex) }) repondre(ex, 404, null)
            } catch (e: Exception) {
                try { repondre(ex, 500, JSONObject().put("erreur", e.toString())) } catch (_: Exception) {}
            } finally { ex.close() }
        }
        routesCompte()
        routesEspace()
        routesIptv()
        routesTele()
        routesDiscussions()
        routesTelechargements()
        routesFoot()
    }

    fun demarrer(): ServeurHubMedia { http.start(); return this }
    fun arreter() { http.stop(0); dossier.deleteRecursively() }

    /** Déclare une route de l'API ; `libre` : le jeton n'est pas exigé. */
    fun route(nom: String, libre: Boolean = false, traiter: (Appel) -> Pair<Int, JSONObject?>) {
        routes[nom] = Route(libre, traiter)
    }

    fun compte(email: String, mdp: String): Compte = synchronized(comptes) {
        comptes.getOrPut(email.lowercase()) { Compte(email.lowercase(), mdp).also { it.admin = it.email == emailAdmin } }
    }

    /** Donne un nouveau jeton à l'appareil `installId` du compte. */
    fun nouveauJeton(c: Compte, installId: String, nom: String, type: String): String = synchronized(comptes) {
        val jeton = UUID.randomUUID().toString().replace("-", "")
        c.appareils[installId]?.let { jetons.remove(it.jeton) }
        c.appareils[installId] = Appareil(installId, nom, type, System.currentTimeMillis() / 1000, jeton)
        jetons[jeton] = c
        jeton
    }

    fun retirerJeton(jeton: String) = synchronized(comptes) { jetons.remove(jeton) }

    fun compteDuJeton(jeton: String?): Compte? = synchronized(comptes) { jeton?.let { jetons[it] } }

    private fun traiterApi(ex: HttpExchange) {
        val nom = ex.requestURI.path.removePrefix("/api/").trim('/')
        appels += nom
        val r = routes[nom] ?: return repondre(ex, 404, null)
        val texte = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val corps = try { JSONObject(texte.ifBlank { "{}" }) } catch (e: Exception) {
            return repondre(ex, 400, JSONObject().put("erreur", "Requête illisible"))
        }
        val jeton = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val compte = compteDuJeton(jeton)
        if (compte == null && !r.libre) return repondre(ex, 403, JSONObject().put("erreur", "Session expirée"))
        compte?.appareils?.values?.firstOrNull { it.jeton == jeton }?.vu = System.currentTimeMillis() / 1000
        val (code, rep) = r.traiter(Appel(compte, jeton, corps))
        repondre(ex, code, rep)
    }

    fun repondre(ex: HttpExchange, code: Int, corps: JSONObject?) {
        val octets = corps?.toString()?.toByteArray() ?: ByteArray(0)
        if (corps != null) ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, if (octets.isEmpty()) -1 else octets.size.toLong())
        if (octets.isNotEmpty()) ex.responseBody.write(octets)
    }
}

/** Une réponse d'erreur, comme le serveur les donne. */
fun refus(code: Int, message: String): Pair<Int, JSONObject?> = code to JSONObject().put("erreur", message)

/** Une réponse 200. */
fun ok(corps: JSONObject = JSONObject().put("ok", true)): Pair<Int, JSONObject?> = 200 to corps
