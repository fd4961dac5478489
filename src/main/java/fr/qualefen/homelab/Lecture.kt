/*
 * Stores the video player choice under "lecteur" in the "affichage" preferences and routes play
 * requests. lire reads that choice and then does one of three things. It fills LecteurVideo's
 * fields and starts the built-in player, opens a chooser for another app, or asks each time. If
 * starting an external app throws, the code falls back to the built-in player. choisir lets the
 * user change the stored choice.
 */
package fr.qualefen.homelab

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

object Lecture {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("affichage", Context.MODE_PRIVATE)

    /** "integre" (défaut, lecteur maison), "externe" (autre appli), "demander". */
    fun choix(ctx: Context): String = prefs(ctx).getString("lecteur", "integre") ?: "integre"

    /**
     * Unknown or missing values show the built-in label, matching the else branch of lire.
     */
    fun nomChoix(ctx: Context): String = when(choix(ctx)) {
        "externe" -> "autre application"; "demander" -> "demander à chaque fois"; else -> "lecteur de l'appli"
    }

    fun choisir(a: AppCompatActivity, fin: () -> Unit) {
        val opts = listOf("integre" to "Lecteur de l'appli", "externe" to "Autre application (VLC, MX Player…)",
            "demander" to "Demander à chaque fois")
        Dialogue(a).setTitle("Lecteur vidéo")
            .setSingleChoiceItems(opts.map { it.second }.toTypedArray(), opts.indexOfFirst { it.first == choix(a) }.coerceAtLeast(0)) { d, i ->
                prefs(a).edit().putString("lecteur", opts[i].first).apply(); d.dismiss(); fin()
            }.setNegativeButton("Retour") { _, _ -> fin() }.show()
    }

    private fun lireIntegre(liste: List<Chaine>, reprise: Long, a: AppCompatActivity, titre: String, url: String) {
        // An empty list becomes a one-item playlist built from the title and url.
        LecteurVideo.liste = liste.ifEmpty { listOf(Chaine(titre, "", url)) }
        // The playlist starts at the entry whose url matches, or at 0 if none does.
        LecteurVideo.position = LecteurVideo.liste.indexOfFirst { it.url == url }.coerceAtLeast(0)
        LecteurVideo.reprise = reprise
        // The fields are assigned before startActivity; the Intent itself carries no data.
        a.startActivity(Intent(a, LecteurVideo::class.java))
    }

    private fun lireExterne(a: AppCompatActivity, url: String, titre: String, liste: List<Chaine>, reprise: Long) {
        val i = Intent(Intent.ACTION_VIEW)
        i.setDataAndType(Uri.parse(url), "video/*")
        i.putExtra("title", titre)
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try { a.startActivity(Intent.createChooser(i, "Lire avec")) } catch (_: Exception) {
            Toast.makeText(a, "Aucune application vidéo trouvée : le lecteur de l'appli prend le relais", Toast.LENGTH_LONG).show()
            lireIntegre(liste, reprise, a, titre, url)
        }
    }

    fun lire(a: AppCompatActivity, url: String, titre: String, liste: List<Chaine> = emptyList(), reprise: Long = 0L) {
        when (choix(a)) {
            "externe" -> lireExterne(a, url, titre, liste, reprise)
            "demander" -> {
                // Item 0 uses the built-in player and the other item uses an external app. Annuler
                // plays nothing.
                Dialogue(a).setTitle(titre).setItems(arrayOf("▶  Lecteur de l'appli", "📲  Autre application")) { _, i ->
                    if (i == 0) lireIntegre(liste, reprise, a, titre, url) else lireExterne(a, url, titre, liste, reprise)
                }.setNegativeButton("Annuler", null).show()
            }
            else -> lireIntegre(liste, reprise, a, titre, url)
        }
    }
}
