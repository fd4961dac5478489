// Stand-in for the IPTV part of HubMédia's server: the lists it hands out to each offer
// (iptv/listes) and their administration (admin/iptv/listes), kept in memory.
package fr.qualefen.homelab

import org.json.JSONArray
import org.json.JSONObject

internal fun ServeurHubMedia.routesIptv() {
    /** Les listes du serveur : id, nom, type, url, utilisateur, mdp, groupes, actif. */
    val listes = ArrayList<JSONObject>()
    var suivant = 1

    fun groupes(o: JSONObject): List<String> =
        o.optJSONArray("groupes")?.let { g -> (0 until g.length()).map { g.optString(it) } } ?: emptyList()

    // Les listes actives ouvertes au groupe du compte, avec ce qu'il faut pour s'y connecter.
    route("iptv/listes") { a ->
        val l = synchronized(listes) {
            listes.filter { it.optBoolean("actif", true) && a.c.groupe in groupes(it) }.map { o ->
                JSONObject().put("id", o.getInt("id")).put("nom", o.optString("nom")).put("type", o.optString("type"))
                    .put("url", o.optString("url")).put("utilisateur", o.optString("utilisateur"))
                    .put("mdp", o.optString("mdp"))
            }
        }
        ok(JSONObject().put("listes", JSONArray(l)))
    }

    // Administration : chaque action répond avec toutes les listes (sans les mots de passe).
    route("admin/iptv/listes") { a ->
        if (!a.c.admin) return@route refus(403, "Réservé aux administrateurs")
        val corps = a.corps
        synchronized(listes) {
            when (corps.optString("action")) {
                "liste" -> {}
                "enregistrer" -> {
                    val nom = corps.optString("nom").trim()
                    val url = corps.optString("url").trim()
                    if (nom.isEmpty() || url.isEmpty()) return@route refus(400, "Nom et adresse obligatoires")
                    val existante = if (corps.has("id")) listes.firstOrNull { it.getInt("id") == corps.optInt("id") }
                        ?: return@route refus(404, "Liste inconnue") else null
                    val o = existante ?: JSONObject().put("id", suivant++).also { listes += it }
                    o.put("nom", nom).put("type", corps.optString("type", "xtream")).put("url", url)
                        .put("groupes", corps.optJSONArray("groupes") ?: JSONArray())
                        .put("actif", corps.optBoolean("actif", true))
                    // Identifiant et mot de passe laissés vides en modification : les anciens restent.
                    val util = corps.optString("utilisateur").trim()
                    val mdp = corps.optString("mdp")
                    if (existante == null || util.isNotEmpty()) o.put("utilisateur", util)
                    if (existante == null || mdp.isNotEmpty()) o.put("mdp", mdp)
                }
                "supprimer" -> if (!listes.removeAll { it.getInt("id") == corps.optInt("id") })
                    return@route refus(404, "Liste inconnue")
                else -> return@route refus(400, "Action inconnue")
            }
            ok(JSONObject().put("listes", JSONArray(listes.map { o ->
                JSONObject(o.toString()).apply { remove("mdp") }
            })))
        }
    }
}
