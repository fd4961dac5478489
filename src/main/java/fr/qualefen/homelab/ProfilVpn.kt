package fr.qualefen.homelab

import org.json.JSONObject

/** Un profil VPN enregistré : type "wireguard" ou "openvpn", contenu = le fichier de configuration. */
data class ProfilVpn(val id: String, val nom: String, val type: String, val contenu: String) {
    fun json(): JSONObject = JSONObject().put("id", id).put("nom", nom).put("type", type).put("contenu", contenu)

    companion object {
        /** Null quand le type ou le contenu manque. */
        fun de(o: JSONObject): ProfilVpn? {
            val type = o.optString("type")
            val contenu = o.optString("contenu")
            if (type.isEmpty() || contenu.isEmpty()) return null
            return ProfilVpn(o.optString("id"), o.optString("nom"), type, contenu)
        }
    }
}
