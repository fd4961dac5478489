// Stand-in for the discussions part of HubMédia's server: the rooms ("salons") shared by accounts,
// their messages (ids increasing across the server) and their members and admins. The app creates
// no room, so rooms are made by test code through creerSalon; everything else comes from the routes.
// A member's pseudo is the account's prenom.
package fr.qualefen.homelab

import org.json.JSONArray
import org.json.JSONObject
import java.util.WeakHashMap

/** Un salon : membres et admins par e-mail, messages dans l'ordre. */
class SalonServeur(val id: Int, val nom: String) {
    val membres = LinkedHashSet<String>()
    val admins = LinkedHashSet<String>()
    val messages = ArrayList<JSONObject>()
    /** Lectures du fil (plus/discussions/messages) reçues. */
    @Volatile var lectures = 0
}

private class Discussions {
    val salons = LinkedHashMap<Int, SalonServeur>()
    var prochainSalon = 1
    var prochainMessage = 1
}

private val discussionsDe = WeakHashMap<ServeurHubMedia, Discussions>()

private fun ServeurHubMedia.discussions(): Discussions =
    synchronized(discussionsDe) { discussionsDe.getOrPut(this) { Discussions() } }

/** Crée un salon dont `admin` est l'admin, avec d'autres membres (e-mails). */
fun ServeurHubMedia.creerSalon(nom: String, admin: String, vararg membres: String): Int {
    val d = discussions()
    return synchronized(d) {
        val s = SalonServeur(d.prochainSalon++, nom)
        s.membres.add(admin.lowercase()); s.admins.add(admin.lowercase())
        membres.forEach { s.membres.add(it.lowercase()) }
        d.salons[s.id] = s
        s.id
    }
}

fun ServeurHubMedia.salon(id: Int): SalonServeur? = discussions().let { d -> synchronized(d) { d.salons[id] } }

/** Le pseudo d'un membre : le prénom de son compte. */
fun ServeurHubMedia.pseudo(email: String): String =
    synchronized(comptes) { comptes[email]?.prenom } ?: email.substringBefore('@').replaceFirstChar { it.uppercase() }

/** Ajoute un message de `email` au salon ; rend son id. */
fun ServeurHubMedia.ecrireDans(id: Int, email: String, texte: String): Int {
    val d = discussions()
    return synchronized(d) {
        val n = d.prochainMessage++
        d.salons.getValue(id).messages.add(JSONObject().put("id", n).put("auteur", pseudo(email))
            .put("texte", texte).put("date", System.currentTimeMillis() / 1000))
        n
    }
}

internal fun ServeurHubMedia.routesDiscussions() {
    val d = discussions()

    /** Le salon demandé, si le compte en est membre. */
    fun salonDe(a: ServeurHubMedia.Appel): SalonServeur? {
        val id = a.corps.opt("fil")?.toString()?.toIntOrNull() ?: return null
        return synchronized(d) { d.salons[id]?.takeIf { a.c.email in it.membres } }
    }

    route("plus/discussions/salons") { a ->
        val l = synchronized(d) {
            d.salons.values.filter { a.c.email in it.membres }.map { s ->
                val m = s.messages.lastOrNull()
                JSONObject().put("id", s.id).put("nom", s.nom).put("admin", a.c.email in s.admins)
                    .put("dernier", m?.let { it.getString("auteur") + " : " + it.getString("texte") } ?: "")
            }
        }
        ok(JSONObject().put("salons", JSONArray(l)))
    }

    route("plus/discussions/messages") { a ->
        val s = salonDe(a) ?: return@route refus(404, "Salon introuvable")
        s.lectures++
        val depuis = a.corps.optInt("depuis")
        val l = synchronized(d) { s.messages.filter { it.getInt("id") > depuis }.map { JSONObject(it.toString()) } }
        ok(JSONObject().put("messages", JSONArray(l)).put("admin", a.c.email in s.admins).put("nom", s.nom))
    }

    route("plus/discussions/envoyer") { a ->
        val s = salonDe(a) ?: return@route refus(404, "Salon introuvable")
        val texte = a.corps.optString("texte").trim()
        if (texte.isEmpty()) return@route refus(400, "Message vide")
        ok(JSONObject().put("ok", true).put("id", ecrireDans(s.id, a.c.email, texte)))
    }

    route("plus/discussions/membres") { a ->
        val s = salonDe(a) ?: return@route refus(404, "Salon introuvable")
        val action = a.corps.optString("action", "liste")
        if (action != "liste") {
            if (a.c.email !in s.admins) return@route refus(403, "Réservé aux admins du salon")
            val pseudo = a.corps.optString("pseudo").trim()
            if (pseudo.isEmpty()) return@route refus(400, "Pseudo manquant")
            val parmi = if (action == "ajouter") synchronized(comptes) { comptes.keys.toList() } else s.membres.toList()
            val email = parmi.firstOrNull { pseudo(it).equals(pseudo, ignoreCase = true) }
                ?: return@route refus(404, "Aucun compte « $pseudo »")
            synchronized(d) {
                when (action) {
                    "ajouter" -> s.membres.add(email)
                    "retirer" -> { s.membres.remove(email); s.admins.remove(email) }
                    "admin" -> s.admins.add(email)
                    "retirer_admin" -> s.admins.remove(email)
                    else -> return@route refus(400, "Action inconnue")
                }
            }
        }
        synchronized(d) {
            ok(JSONObject().put("membres", JSONArray(s.membres.map { pseudo(it) }))
                .put("admins", JSONArray(s.admins.map { pseudo(it) })))
        }
    }
}
