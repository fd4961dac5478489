/*
 * Builds the storage-usage views: texteCarte formats a one-line summary from a used/quota pair,
 * while afficher fetches per-folder figures from the server on a worker thread and then, inside
 * principal.post, lays out a scrollable dialog. Both compute the percentage the same way, and both
 * switch to red colouring and a warning at 90 %.
 */
package fr.qualefen.homelab

import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONArray
import org.json.JSONObject

/**
 * Le détail de l'espace par dossier, d'un coup d'œil.
 */
object EspaceDetails {

    /** Barre d'espace de la carte "Mon dossier". */
    fun texteCarte(utilise: Long, quota: Long): String {
        // Integer percentage truncated toward zero, and 0 when the quota is zero or negative; for
        // example 950 used of 1000 gives 95, which appends the warning below.
        val pct = if (quota > 0) (utilise * 100 / quota).toInt() else 0
        return "${tailleLisible(utilise)} utilisés sur ${tailleLisible(quota)} ($pct %)" +
            if (pct >= 90) "\n\u26A0\uFE0F Presque plein : libère de la place" else ""
    }

    fun afficher(a: AppCompatActivity) {
        Thread {
            // The request runs on this new thread, and code and r are only read inside the block
            // handed to principal.post, where the views are built.
            val (code, r) = Identification.appelDirect(a, "plus/espace/details", JSONObject())
            principal.post {
                // A code of -1 is reported as an unreachable server, and any other non-200 code or
                // a null body as unavailable details; nothing is drawn in either case.
                if (code != 200 || r == null) {
                    Toast.makeText(a, if (code == -1) "Serveur injoignable" else "Détail indisponible", Toast.LENGTH_SHORT).show()
                    return@post
                }
                val d = a.resources.displayMetrics.density
                // Converts dp to pixels with the screen density, truncating; at density 2.75,
                // dp(22) gives 60.
                fun dp(v: Int) = (v * d).toInt()
                val utilise = r.optLong("utilise")
                val quota = r.optLong("quota")
                // Same formula as texteCarte, so the big figure and the card agree, including 0
                // for a zero quota.
                val pct = if (quota > 0) (utilise * 100 / quota).toInt() else 0

                val page = LinearLayout(a).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(dp(22), dp(6), dp(22), dp(10))
                }
                page.addView(TextView(a).apply {
                    text = "$pct %"
                    textSize = 34f; setTypeface(null, Typeface.BOLD); gravity = Gravity.CENTER
                    setTextColor(if (pct >= 90) Color.parseColor("#E5484D") else Habillage.palette(a).accent)
                })
                page.addView(TextView(a).apply {
                    text = "${tailleLisible(utilise)} sur ${tailleLisible(quota)} · ${r.optInt("fichiers")} fichier(s)"
                    gravity = Gravity.CENTER
                    setTextColor(Habillage.palette(a).doux)
                })
                page.addView(ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal).apply {
                    max = 100; progress = pct
                }, LinearLayout.LayoutParams(-1, dp(12)).apply { topMargin = dp(10); bottomMargin = dp(14) })

                // A missing details array gives no folder rows, and entries that are not objects
                // are skipped.
                val details = r.optJSONArray("details") ?: JSONArray()
                for (i in 0 until details.length()) {
                    val o = details.optJSONObject(i) ?: continue
                    page.addView(TextView(a).apply {
                        text = o.optString("nom") + "   " + tailleLisible(o.optLong("taille"))
                        textSize = 15f; setTextColor(Habillage.palette(a).texte)
                        setPadding(0, dp(3), 0, 0)
                    })
                    page.addView(ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal).apply {
                        max = 100
                        // Each folder bar shows its share of the used space, not of the quota: 200
                        // of 800 used fills 25, and nothing is filled when nothing is used.
                        progress = if (utilise > 0) (o.optLong("taille") * 100 / utilise).toInt() else 0
                    }, LinearLayout.LayoutParams(-1, dp(6)))
                }
                val corbeille = r.optLong("corbeille")
                // The trash line is shown only for a positive size, and its text says that this
                // size is outside the limit.
                if (corbeille > 0) page.addView(TextView(a).apply {
                    text = "\n\uD83D\uDDD1 Corbeille : ${tailleLisible(corbeille)} (ne compte pas dans ta limite)"
                    textSize = 13f; setTextColor(Habillage.palette(a).doux)
                })
                if (pct >= 90) page.addView(TextView(a).apply {
                    text = "\n\u26A0\uFE0F Ton espace est presque plein. Supprime ou garde hors ligne les gros fichiers."
                    textSize = 14f; setTextColor(Color.parseColor("#E5484D"))
                })

                Dialogue(a).setTitle("\uD83D\uDCCA  Espace utilisé")
                    .setView(ScrollView(a).apply { addView(page) })
                    .setNegativeButton("Fermer", null).show()
            }
        }.start()
    }
}
