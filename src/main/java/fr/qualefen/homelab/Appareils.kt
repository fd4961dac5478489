/*
 * Fetches the account's devices from "plus/appareils" and lists them in a dialog, flagging the one
 * marked "moi". Tapping any other device asks for confirmation, then posts its "id" to the
 * disconnect endpoint. On success, afficher runs again so the list reloads; any non-200 reply goes
 * to erreur.
 */
package fr.qualefen.homelab

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONArray
import org.json.JSONObject

/** Liste les appareils connectés au compte. On peut déconnecter n'importe
 *  lequel, sauf celui qu'on est en train d'utiliser. */
object Appareils {

    fun afficher(a: AppCompatActivity) {
        appel(a, "plus/appareils") { c, r ->
            if (c != 200) { erreur(a, c, r); return@appel }
            // A missing or non-array "appareils" field gives an empty list, so the title then
            // shows a count of 0.
            val arr = r?.optJSONArray("appareils") ?: JSONArray()
            // Non-object entries are dropped here, before items is built, so item index i in the
            // click handler points at the same device in l.
            val l = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            val items = l.map { o ->
                val marque = (if (o.optBoolean("moi")) "📍 " else "📱 ") + o.optString("nom") +
                        (if (o.optBoolean("moi")) "  (cet appareil)" else "")
                // optLong returns 0 when "vu" is absent.
                marque + "\n      vu le ${date(o.optLong("vu"))}"
            }.toTypedArray()
            Dialogue(a)
                .setTitle("📱  Appareils connectés (${l.size})")
                .setItems(items) { _, i ->
                    val e = l[i]
                    if (e.optBoolean("moi")) {
                        // L'appareil courant ne se déconnecte pas d'ici.
                        Toast.makeText(a, "C'est l'appareil que tu utilises", Toast.LENGTH_SHORT).show()
                        return@setItems
                    }
                    Dialogue(a)
                        .setTitle("Déconnecter « ${e.optString("nom")} » ?")
                        .setMessage("Cet appareil devra se reconnecter avec ton mot de passe.")
                        .setPositiveButton("Déconnecter") { _, _ ->
                            appel(a, "plus/appareils/deconnecter", JSONObject().put("id", e.optString("id"))) { c2, r2 ->
                                if (c2 == 200) {
                                    Toast.makeText(a, "Appareil déconnecté", Toast.LENGTH_SHORT).show()
                                    // Reopens the dialog so the disconnected device and the count
                                    // are refreshed.
                                    afficher(a)
                                } else erreur(a, c2, r2)
                            }
                        }
                        .setNegativeButton("Annuler", null).show()
                }
                .setNegativeButton("Fermer", null).show()
        }
    }
}
