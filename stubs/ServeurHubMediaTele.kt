// Stand-in for the remote-control and TV-pairing part of HubMédia's server: the screens of an account
// that listen (long poll, one command queue per screen), the commands sent to them, the device that
// plays, and the pairing of a TV by a 6-digit code whose QR rows are computed with ZXing.
package fr.qualefen.homelab

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Durée de validité d'un code d'appairage (réglage du serveur de remplacement). */
@Volatile internal var dureeCodeAppairage = 600_000L

/** Durée d'une attente longue sans commande avant une réponse vide. */
@Volatile internal var dureeAttenteEcran = 5_000L

/** Un écran (TV ou appareil pilotable) : sa file de commandes et ses attentes en cours. */
private class Ecran(val id: String) {
    @Volatile var nom = ""
    @Volatile var type = ""
    @Volatile var jeton: String? = null
    val file = LinkedBlockingQueue<JSONObject>()
    /** Numéro de la dernière attente : seule la plus récente reçoit les commandes. */
    @Volatile var derniere = 0
    @Volatile var enCours = 0
    @Volatile var finAttente = 0L

    /** À l'écoute : une attente en cours, ou finie depuis peu (le temps de la relancer). */
    fun ecoute() = enCours > 0 || System.currentTimeMillis() - finAttente < 3_000
}

/** Un code d'appairage affiché par une TV. */
private class Appairage(val code: String, val nom: String) {
    val expire = System.currentTimeMillis() + dureeCodeAppairage
    @Volatile var reponse: JSONObject? = null
}

@Suppress("UNCHECKED_CAST")
private fun ecransDe(c: ServeurHubMedia.Compte): LinkedHashMap<String, Ecran> = synchronized(c.donnees) {
    c.donnees.getOrPut("ecrans") { LinkedHashMap<String, Ecran>() } as LinkedHashMap<String, Ecran>
}

/** Lignes du QR d'un texte, '1' pour un module noir. */
private fun lignesQr(texte: String): JSONArray {
    val m = Encoder.encode(texte, ErrorCorrectionLevel.M).matrix
    return JSONArray((0 until m.height).map { y ->
        (0 until m.width).joinToString("") { x -> if (m.get(x, y).toInt() == 1) "1" else "0" }
    })
}

internal fun ServeurHubMedia.routesTele() {
    val appairages = HashMap<String, Appairage>()
    val hasard = java.security.SecureRandom()

    // L'écran attend ses commandes.
    route("plus/ecran/attente") { a ->
        val id = a.corps.optString("install_id").ifBlank { return@route refus(400, "install_id manquant") }
        val e = ecransDe(a.c).let { m -> synchronized(m) { m.getOrPut(id) { Ecran(id) } } }
        e.nom = a.corps.optString("nom", e.nom); e.type = a.corps.optString("type", e.type); e.jeton = a.jeton
        val moi = synchronized(e) { e.enCours++; ++e.derniere }
        val commandes = JSONArray()
        try {
            if (a.corps.optBoolean("attendre")) {
                val limite = System.currentTimeMillis() + dureeAttenteEcran
                // Une attente plus récente du même écran prend la relève : celle-ci rend vide.
                while (commandes.length() == 0 && e.derniere == moi && System.currentTimeMillis() < limite)
                    e.file.poll(100, TimeUnit.MILLISECONDS)?.let { commandes.put(it) }
            }
            if (e.derniere == moi) while (true) commandes.put(e.file.poll() ?: break)
        } finally {
            synchronized(e) { e.enCours--; e.finAttente = System.currentTimeMillis() }
        }
        ok(JSONObject().put("commandes", commandes))
    }

    // Les écrans du compte : ceux à l'écoute, et ceux connectés au compte mais sans HubMédia ouvert.
    route("plus/ecrans") { a ->
        val moi = a.corps.optString("install_id")
        val connus = synchronized(ecransDe(a.c)) { ecransDe(a.c).values.toList() }
            .filter { it.id != moi && compteDuJeton(it.jeton) === a.c }
        val jetonsConnus = connus.map { it.jeton }.toSet()
        val tvs = synchronized(comptes) { a.c.appareils.values.filter { it.type == "tv" && it.id != moi && it.jeton !in jetonsConnus } }
        val ecoute = JSONArray(); val horsLigne = JSONArray()
        for (e in connus) (if (e.ecoute()) ecoute else horsLigne).put(JSONObject().put("id", e.id).put("nom", e.nom).put("type", e.type))
        for (t in tvs) horsLigne.put(JSONObject().put("id", t.id).put("nom", t.nom).put("type", t.type))
        ok(JSONObject().put("ecrans", ecoute).put("hors_ligne", horsLigne))
    }

    // Une commande pour un écran du compte : elle attend dans sa file.
    route("plus/commande") { a ->
        val cmd = a.corps.optJSONObject("commande") ?: return@route refus(400, "Commande manquante")
        val e = synchronized(ecransDe(a.c)) { ecransDe(a.c)[a.corps.optString("cible")] }
            ?: return@route refus(404, "Écran inconnu")
        e.file.offer(cmd)
        ok()
    }

    // Cet appareil devient celui qui lit (la lecture quitte l'appareil précédent).
    route("plus/ecran/reprendre") { a ->
        val id = a.corps.optString("install_id").ifBlank { return@route refus(400, "install_id manquant") }
        val avant = synchronized(a.c.donnees) { a.c.donnees.put("lecteur", id) }
        ok(JSONObject().put("ok", true).put("lecteur", id).put("precedent", avant ?: JSONObject.NULL))
    }

    // La TV demande un code à 6 chiffres (sans compte).
    route("plus/appairage/nouveau", libre = true) { a ->
        val p = synchronized(appairages) {
            appairages.values.removeAll { it.expire < System.currentTimeMillis() }
            var code: String
            do code = "%06d".format(hasard.nextInt(1_000_000)) while (code in appairages)
            Appairage(code, a.corps.optString("nom").ifBlank { "TV" }).also { appairages[code] = it }
        }
        ok(JSONObject().put("code", p.code).put("qr", lignesQr(p.code)).put("expire", p.expire / 1000))
    }

    // La TV demande où en est son code : attente, ok (avec la connexion au compte) ou expire.
    route("plus/appairage/etat", libre = true) { a ->
        val p = synchronized(appairages) { appairages[a.corps.optString("code")] }
        when {
            p == null || p.expire < System.currentTimeMillis() -> ok(JSONObject().put("etat", "expire"))
            p.reponse != null -> {
                // La réponse ne se donne qu'une fois.
                synchronized(appairages) { appairages.remove(p.code) }
                ok(p.reponse!!.put("etat", "ok"))
            }
            else -> ok(JSONObject().put("etat", "attente"))
        }
    }

    // Le téléphone (avec son compte) vérifie le code (« verifier ») puis le confirme.
    route("plus/appairage/valider") { a ->
        val p = synchronized(appairages) { appairages[a.corps.optString("code").trim()] }
        if (p == null || p.expire < System.currentTimeMillis() || p.reponse != null)
            return@route refus(404, "Code inconnu ou expiré")
        if (!a.corps.optBoolean("verifier")) {
            val id = "tv-" + p.code + "-" + System.currentTimeMillis()
            p.reponse = a.c.reponse(nouveauJeton(a.c, id, p.nom, "tv"))
        }
        ok(JSONObject().put("nom", p.nom))
    }
}
