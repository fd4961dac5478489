package fr.qualefen.homelab

import org.json.JSONObject

/** Une connexion à un espace de fichiers. */
data class Connexion(
    val id: String, val nom: String,
    /** "ftp", "ftps" ou "http" ; tout autre type est traité en WebDAV. */
    val type: String,
    /** Adresse du serveur. */
    val url: String,
    val utilisateur: String = "",
    val mdp: String = "",
) {
    fun json() = JSONObject()
        .put("", id).put("", nom).put("type", type).put("url", url)
        .put("utilisateur", utilisateur).put("", mdp)

    companion object {
        fun de(o: JSONObject) = Connexion(
            o.optString(""), o.optString(""), o.optString("type"),
            o.optString("url"), o.optString("utilisateur"), o.optString(""),
        )
    }
}
