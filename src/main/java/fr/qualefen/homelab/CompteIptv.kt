/*
 * Models a saved IPTV account and converts it to and from a JSONObject, using the same six keys
 * both ways so json() output reads back through de().
 */
package fr.qualefen.homelab

import org.json.JSONObject

/** Un compte IPTV enregistré. */
data class CompteIptv(
    val id: String,
    val nom: String,
    val type: String,
    val url: String,
    val utilisateur: String = "",
    val mdp: String = ""
) {
    fun json(): JSONObject = JSONObject().put("id", id).put("nom", nom).put("type", type)
        .put("url", url).put("utilisateur", utilisateur).put("mdp", mdp)
    companion object {
        // Missing keys come back as empty strings from optString, so an incomplete object still
        // builds an account.
        fun de(o: JSONObject) = CompteIptv(
            o.optString("id"), o.optString("nom"), o.optString("type"),
            o.optString("url"), o.optString("utilisateur"), o.optString("mdp")
        )
    }
}
