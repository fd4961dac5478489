// Stand-in for the account part of HubMédia's server: sign-in and sign-out (any e-mail makes an account
// on first use, its password is checked afterwards), the per-account sync sections, notifications, the
// activity log, the connected devices, and billing, which answers unpaid (no trial, no payment, codes
// refused) while keeping the admin's promo codes in memory.
package fr.qualefen.homelab

import org.json.JSONArray
import org.json.JSONObject

/** Durée d'essai, jours offerts au filleul et au parrain (réglages du serveur de remplacement). */
internal const val JOURS_ESSAI = 7
internal const val JOURS_PARRAINAGE = 7

/** Ajoute une notification au compte (numéros croissants). */
internal fun ServeurHubMedia.Compte.notifier(titre: String, texte: String): Long = synchronized(donnees) {
    val l = notifications()
    val id = (l.lastOrNull()?.optLong("id") ?: 0L) + 1
    l.add(JSONObject().put("id", id).put("titre", titre).put("texte", texte).put("quand", System.currentTimeMillis() / 1000))
    id
}

@Suppress("UNCHECKED_CAST")
internal fun ServeurHubMedia.Compte.notifications() =
    donnees.getOrPut("notifications") { ArrayList<JSONObject>() } as MutableList<JSONObject>

/** Les sections synchronisées du compte. */
internal fun ServeurHubMedia.Compte.sections() = donnees.getOrPut("synchro") { JSONObject() } as JSONObject

/** Les lots d'activité reçus, dans l'ordre d'arrivée. */
@Suppress("UNCHECKED_CAST")
internal fun ServeurHubMedia.Compte.activite() = donnees.getOrPut("activite") { ArrayList<JSONObject>() } as MutableList<JSONObject>

/** Les codes promo créés par cet administrateur, par code. */
@Suppress("UNCHECKED_CAST")
internal fun ServeurHubMedia.Compte.promos() = donnees.getOrPut("promos") { LinkedHashMap<String, JSONObject>() } as MutableMap<String, JSONObject>

/** Le code de parrainage d'un compte, tiré de son e-mail. */
internal fun ServeurHubMedia.Compte.codeParrain() = "HUB" + Integer.toHexString(email.hashCode()).uppercase().padStart(8, '0').take(6)

internal fun ServeurHubMedia.routesCompte() {
    route("plus/connexion", libre = true) { a ->
        val email = a.corps.optString("email").trim()
        val mdp = a.corps.optString("mdp")
        if (email.isEmpty() || mdp.isEmpty()) return@route refus(400, "E-mail et mot de passe requis")
        val c = compte(email, mdp)
        if (c.mdp != mdp) return@route refus(401, "Mot de passe incorrect")
        val id = a.corps.optString("install_id").ifEmpty { java.util.UUID.randomUUID().toString() }
        ok(c.reponse(nouveauJeton(c, id, a.corps.optString("nom"), a.corps.optString("type"))))
    }

    route("plus/deconnexion") { a ->
        synchronized(comptes) { a.c.appareils.values.removeAll { it.jeton == a.jeton } }
        retirerJeton(a.jeton!!)
        ok()
    }

    route("plus/synchro") { a ->
        val section = a.corps.optString("section")
        if (section.isEmpty() || !a.corps.has("donnees")) return@route refus(400, "Section ou données manquantes")
        synchronized(a.c.donnees) { a.c.sections().put(section, a.corps.get("donnees")) }
        ok()
    }

    route("plus/synchro/lire") { a ->
        synchronized(a.c.donnees) { ok(JSONObject().put("sections", JSONObject(a.c.sections().toString()))) }
    }

    route("plus/notifications") { a ->
        val depuis = a.corps.optLong("depuis")
        synchronized(a.c.donnees) {
            ok(JSONObject().put("notifications", JSONArray(a.c.notifications().filter { it.optLong("id") > depuis })))
        }
    }

    route("plus/activite") { a ->
        val ev = a.corps.optJSONArray("evenements") ?: return@route refus(400, "Aucun événement")
        synchronized(a.c.donnees) {
            a.c.activite().add(JSONObject().put("appareil", a.corps.optString("appareil")).put("evenements", ev))
        }
        ok(JSONObject().put("recus", ev.length()))
    }

    route("plus/appareils") { a ->
        val l = synchronized(comptes) {
            a.c.appareils.values.map {
                JSONObject().put("id", it.id).put("nom", it.nom).put("type", it.type).put("vu", it.vu)
                    .put("moi", it.jeton == a.jeton)
            }
        }
        ok(JSONObject().put("appareils", JSONArray(l)))
    }

    route("plus/appareils/deconnecter") { a ->
        val ap = synchronized(comptes) { a.c.appareils[a.corps.optString("id")] }
            ?: return@route refus(404, "Appareil inconnu")
        if (ap.jeton == a.jeton) return@route refus(400, "C'est l'appareil que tu utilises")
        synchronized(comptes) { a.c.appareils.remove(ap.id) }
        retirerJeton(ap.jeton)
        ok()
    }

    // --- facturation : personne ne paie ici ---

    route("plus/premium/infos") { a ->
        val c = a.c
        val filleuls = synchronized(comptes) { comptes.values.count { it.donnees["parrain"] == c.email } }
        ok(JSONObject().put("groupe", c.groupe)
            // L'essai est déjà pris ou n'existe pas pour un compte premium.
            .put("essai_possible", false).put("essai_jours", JOURS_ESSAI)
            .put("parraine", c.donnees.containsKey("parrain")).put("code_parrain", c.codeParrain())
            .put("filleul_jours", JOURS_PARRAINAGE).put("parrain_jours", JOURS_PARRAINAGE).put("filleuls", filleuls))
    }

    route("plus/premium/essai") { _ -> refus(403, "Aucun essai gratuit disponible pour ce compte") }

    route("plus/parrainage/utiliser") { a ->
        val code = a.corps.optString("code").trim().uppercase()
        val parrain = synchronized(comptes) { comptes.values.firstOrNull { it.codeParrain() == code } }
        when {
            parrain == null -> refus(404, "Code de parrainage inconnu")
            parrain === a.c -> refus(400, "C'est ton propre code")
            else -> refus(503, "Le parrainage est indisponible pour le moment")
        }
    }

    route("premium/cadeau") { a ->
        if (a.corps.optInt("mois") !in listOf(1, 3, 6, 12)) refus(400, "Durée inconnue")
        else refus(503, "Le paiement est indisponible pour le moment")
    }

    route("plus/promo/utiliser") { a ->
        val code = a.corps.optString("code").trim().uppercase()
        if (code.isEmpty()) return@route refus(400, "Code manquant")
        val p = synchronized(comptes) { comptes.values.firstNotNullOfOrNull { it.promos()[code] } }
        when {
            p == null -> refus(404, "Code promo inconnu")
            p.optLong("expire") in 1 until System.currentTimeMillis() / 1000 -> refus(410, "Ce code a expiré")
            else -> refus(503, "Ce code ne peut pas être utilisé pour le moment")
        }
    }

    route("plus/promo/admin") { a ->
        if (!a.c.admin) return@route refus(403, "Réservé aux administrateurs")
        val promos = a.c.promos()
        val code = a.corps.optString("code").trim().uppercase()
        synchronized(comptes) {
            when (a.corps.optString("action", "liste")) {
                "liste" -> {}
                "creer" -> {
                    val type = a.corps.optString("type")
                    val valeur = a.corps.optInt("valeur")
                    if (code.isEmpty()) return@route refus(400, "Code manquant")
                    if (type != "jours" && type != "remise") return@route refus(400, "Type inconnu")
                    if (valeur <= 0 || (type == "remise" && valeur > 100)) return@route refus(400, "Valeur invalide")
                    if (comptes.values.any { code in it.promos() }) return@route refus(409, "Ce code existe déjà")
                    val jours = a.corps.optInt("expire_jours")
                    promos[code] = JSONObject().put("code", code).put("type", type).put("valeur", valeur)
                        .put("max", a.corps.optInt("max")).put("utilisations", 0)
                        .put("expire", if (jours > 0) System.currentTimeMillis() / 1000 + jours * 86_400L else 0L)
                }
                "supprimer" -> if (promos.remove(code) == null) return@route refus(404, "Code inconnu")
                else -> return@route refus(400, "Action inconnue")
            }
            ok(JSONObject().put("promos", JSONArray(promos.values.toList())))
        }
    }
}
