package fr.qualefen.homelab

import android.content.Context
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject

/**
 * Suivi d'activité léger : chaque action notable est notée ici puis envoyée en lot
 * au serveur. La liste est gardée en mémoire jusqu'à l'envoi.
 */
object Activite {
    private val file = JSONArray()
    @Volatile
    private var envoiPrevu = false

    fun noter(ctx: Context, type: String, detail: String) {
        if (!Identification.aJeton(ctx)) return
        synchronized(file) {
            file.put(JSONObject().put("type", type).put("detail", detail.take(200))
                .put("quand", System.currentTimeMillis() / 1000))
        }
        // The first note arms a single send 30 seconds later, and later notes join that batch.
        if (!envoiPrevu) { envoiPrevu = true; principal.postDelayed({ envoyer(ctx.applicationContext) }, 30_000L) }
    }

    fun envoyer(ctx: Context) {
        envoiPrevu = false
        // The queue is copied and emptied under the lock, so notes added during the upload go to
        // the next batch.
        val lot = synchronized(file) {
            val copie = JSONArray(file.toString())
            while (file.length() > 0) file.remove(0)
            copie
        }
        if (lot.length() == 0) return
        Thread {
            val corps = JSONObject().put("evenements", lot).put("appareil", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
            val (code, _) = Identification.appelDirect(ctx, "plus/activite", corps)
            // Only code -1 puts events back, at most 200 of them, after any newer ones. No send is
            // scheduled until the next note.
            if (code == -1) synchronized(file) { // échec d'envoi : on remet le lot dans la file
                for (i in 0 until minOf(lot.length(), 200)) file.put(lot.get(i))
            }
        }.start()
    }
}
