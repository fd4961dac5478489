/*
 * Tallies viewing per title in memory, folds the batch into per-year preferences and shows a
 * yearly summary dialog. compter adds one unit to a key "kind|name" in a shared map. enregistrer
 * moves that map into JSON totals, a grand total and a set of viewing days, all suffixed with the
 * current year. afficher flushes first, then reads those keys back and treats every stored count
 * as seconds when formatting.
 */
package fr.qualefen.homelab

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.max

import org.json.JSONObject

object Stats {
    /**
     * Pending counts not yet written, keyed "L|name", "S|name" or "F|name"; every access
     * synchronizes on the map itself.
     */
    private val enAttente = HashMap<String, Long>()

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("stats", Context.MODE_PRIVATE)
    /**
     * Every preference key carries this year suffix, so a new year starts from empty totals while
     * older years stay stored.
     */
    private fun annee() = SimpleDateFormat("yyyy", Locale.FRANCE).format(Date())
    private fun jour() = SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE).format(Date())

    fun compter(ch: Chaine?) {
        ch ?: return
        // Live channels are L, names starting like "S02E05" are S, everything else is F.
        val sorte = when {
            ch.sorte == "live" -> "L"
            EPISODE.containsMatchIn(ch.nom) -> "S"
            else -> "F"
        }
        // clé : sorte (L, S ou F) + nom, tronqué à 80 caractères hors direct
        val cle = sorte + "|" + if (ch.sorte == "live") ch.nom else ch.nom.take(80)
        // An absent key starts from 0, so the first call stores 1.
        synchronized(enAttente) { enAttente[cle] = (enAttente[cle] ?: 0L) + 1 }
    }

    // vide le lot en attente dans les préférences de l'année en cours
    fun enregistrer(ctx: Context) {
        // Copying and clearing under one lock means counts added during the write land in the next
        // batch, never lost or counted twice.
        val lot = synchronized(enAttente) { HashMap(enAttente).also { enAttente.clear() } }
        if (lot.isEmpty()) return
        val p = prefs(ctx)
        val an = annee()
        // Missing or unreadable JSON restarts the title totals from an empty object.
        val titres = try { JSONObject(p.getString("titres_" + an, "{}")) } catch (e: Exception) { JSONObject() }
        var total = 0L
        // optLong gives 0 for a new key, so existing totals are added to.
        for ((cle, n) in lot) { titres.put(cle, titres.optLong(cle) + n); total += n }
        // Today joins the set only when a non-empty batch is flushed; a set ignores repeats, and a
        // new set is built rather than changing the stored one.
        val jours = (p.getStringSet("jours_" + an, emptySet()) ?: emptySet()) + jour()
        p.edit()
            .putString("titres_" + an, titres.toString())
            .putLong("total_" + an, p.getLong("total_" + an, 0) + total)
            .putStringSet("jours_" + an, jours)
            .apply()
    }

    // "2 h 40", "45 min"
    private fun duree(s: Long): String {
        // Example: 9600 gives h = 2, m = 40, "2 h 40"; 2700 gives "45 min"; 59 gives "0 min".
        val h = s / 3600
        val m = (s % 3600) / 60
        return if (h > 0) "$h h ${"%02d".format(m)}" else "$m min"
    }

    fun afficher(a: AppCompatActivity) {
        // Flushing first makes the summary include counts not yet written.
        enregistrer(a)
        val d = a.resources.displayMetrics.density
        fun dp(v: Int) = (v * d).toInt()

        val p = prefs(a)
        val an = annee()
        val total = p.getLong("total_" + an, 0)
        val titres = try {
            val o = JSONObject(p.getString("titres_" + an, "{}"))
            o.keys().asSequence().map { it to o.optLong(it) }.toList()
        } catch (e: Exception) { emptyList() }

        val box = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), dp(12))
        }
        val pal = Habillage.palette(a)
        fun texte(t: String, taille: Float = 15f, gras: Boolean = false, couleur: Int = pal.texte,
                  centre: Boolean = false) {
            box.addView(TextView(a).apply {
                text = t
                textSize = taille
                setTextColor(couleur)
                if (gras) setTypeface(null, Typeface.BOLD)
                if (centre) gravity = Gravity.CENTER
                setPadding(0, dp(4), 0, dp(4))
            })
        }

        // Under 60 units, which would read as "0 min", a placeholder is shown instead.
        if (total < 60) {
            texte("Rien encore cette année.\n\nRegarde une chaîne, un film ou une série : " +
                "ton bilan se remplira tout seul.", 15f)
        } else {
            texte(duree(total), 40f, gras = true, couleur = pal.accent, centre = true)
            texte("devant HubMédia en $an", 15f, centre = true)
            val nbJours = (p.getStringSet("jours_" + an, emptySet()) ?: emptySet()).size
            // max(1, …) avoids dividing by zero if the day set is empty.
            texte("📅  $nbJours jour(s) de visionnage · " +
                "${duree(total / max(1, nbJours))} en moyenne", 14f,
                couleur = pal.doux, centre = true)

            // Totals per kind come from key prefixes; kinds summing to 0 are dropped.
            val parSorte = listOf("L" to "📺 TV en direct",
                "F" to "🎬 Films", "S" to "🍿 Séries")
                .map { (s, lib) -> lib to titres.filter { it.first.startsWith("$s|") }.sumOf { it.second } }
                .filter { it.second > 0 }
            texte("\n" + parSorte.joinToString("\n") { "${it.first} : ${duree(it.second)}" }, 15f)

            fun top(titre: String, prefixe: String) {
                val l = titres.filter { it.first.startsWith("$prefixe|") }
                    .sortedByDescending { it.second }.take(5)
                if (l.isEmpty()) return
                texte("\n" + titre, 17f, gras = true)
                // The list is sorted descending, so the first value is the largest and sets 100 %.
                // Example: max 3600, v 1800 gives progress 50.
                val max = l.first().second
                l.forEachIndexed { i, (cle, v) ->
                    texte("${i + 1}.  ${cle.substringAfter('|')}  ·  ${duree(v)}", 14f)
                    // petite barre proportionnelle au titre leader
                    val bar = ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal).apply {
                        this.max = 100
                        progress = (100 * v / maxOf(1L, max)).toInt()
                    }
                    box.addView(bar, LinearLayout.LayoutParams(-1, dp(6)))
                }
            }
            top("🏆 Mes chaînes préférées", "L")
            top("🏆 Mes films", "F")
            top("🏆 Mes épisodes", "S")
        }

        // The reset clears every key in the "stats" preferences, all years included, but not
        // counts added to the pending map after this dialog opened.
        Dialogue(a)
            .setTitle("📊  Mon année sur HubMédia")
            .setView(ScrollView(a).apply { addView(box) })
            .setNeutralButton("Remettre à zéro") { _, _ ->
                p.edit().clear().apply()
            }
            .setNegativeButton("Fermer", null)
            .show()
    }

    private val EPISODE = Regex("^S\\d+E\\d+")
}
