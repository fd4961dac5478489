/*
 * Builds a full-screen TV guide dialog that lists every channel with its current programme, a
 * progress bar and the next programme. A row's schedule is fetched on a four-thread pool the first
 * time that row is drawn. The result goes into a cache on the main thread, and the list is then
 * redrawn. While the dialog is open, a one-minute timer redraws the rows. A long press or the
 * Menu/Info key opens one channel's programme list, where a choice plays the live channel, plays a
 * replay or toggles a reminder. The pool is shut down when the dialog is dismissed.
 */
package fr.qualefen.homelab

import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.Executors

import kotlin.math.max

/**
 * Grille-guide TV (EPG) : pour chaque chaîne, l’émission du moment et la
 * suivante, avec barre de progression. Les EPG sont chargés en arrière-plan
 * (4 à la fois), la liste s’affiche immédiatement et se complète au fil de l’eau.
 */
class EcranGuide(
    private val a: AppCompatActivity,
    private val c: CompteIptv,
    private val chaines: List<Chaine>,
    private val lire: (Chaine, List<Chaine>) -> Unit,
    private val lireReplay: (String, String) -> Unit,
) {
    private val d = a.resources.displayMetrics.density
    /**
     * Converts dp to pixels by truncating, so density 1.5 turns 3 into 4 pixels rather than 5.
     */
    private fun dp(v: Int) = (v * d).toInt()
    /**
     * Every write to charge is posted through this handler, so the cache is only touched on the
     * main thread, where getView also reads it.
     */
    private val principal = Handler(Looper.getMainLooper())
    private val pool = Executors.newFixedThreadPool(4)
    /**
     * EPG cache keyed by channel URL, so channels with the same URL share one entry.
     */
    private val charge = HashMap<String, List<Emission>>()
    /**
     * URLs already queued for fetching; entries are never removed, so each URL is requested at
     * most once per instance.
     */
    private val enCours = HashSet<String>()

    /**
     * Gold, used for channel names and for the focus frame.
     */
    private val OR = Color.parseColor("#E8B84A")
    private val TEXTE = Color.parseColor("#ECEEF8")
    private val DOUX = Color.parseColor("#A9AED0")

    fun afficher() {
        val dlg = Dialog(a, android.R.style.Theme_Black_NoTitleBar_Fullscreen)

        // itemsCanFocus = false lets the whole row take focus, and the transparent selector leaves
        // fondFocus as the only focus highlight.
        val liste = ListView(a).apply {
            divider = null; dividerHeight = dp(6)
            setPadding(dp(16), dp(4), dp(16), dp(16)); clipToPadding = false
            itemsCanFocus = false; selector = ColorDrawable(Color.TRANSPARENT)
        }

        val adaptateur = object : BaseAdapter() {
            override fun getCount() = chaines.size
            override fun getItem(p: Int) = chaines[p]
            override fun getItemId(p: Int) = p.toLong()
            override fun getView(p: Int, convertView: View?, parent: ViewGroup?): View {
                val ch = chaines[p]
                // A recycled cell keeps its fixed child order: 0 is the name, 1 the current show,
                // 2 the progress bar and 3 the next show. Every getChildAt index below relies on
                // this order.
                val cellule = (convertView as? LinearLayout) ?: LinearLayout(a).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(dp(14), dp(10), dp(14), dp(10))
                    background = fondFocus()
                    addView(TextView(a).apply {
                        textSize = 15f; setTypeface(null, Typeface.BOLD); setTextColor(OR); maxLines = 1
                    })
                    addView(TextView(a).apply {
                        textSize = 15f; setTextColor(TEXTE); maxLines = 1
                    })
                    val barre = ProgressBar(
                        a, null, android.R.attr.progressBarStyleHorizontal
                    ).apply { max = 100 }
                    val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(6))
                    lp.topMargin = dp(4)
                    lp.bottomMargin = dp(4)
                    addView(barre, lp)
                    addView(TextView(a).apply {
                        textSize = 13f; setTextColor(DOUX); maxLines = 1
                    })
                }
                (cellule.getChildAt(0) as TextView).text = (if (ch.archive > 0) "⏪ " else "") + ch.nom
                val emissions = charge[ch.url]
                // With no data loaded yet, both slots are null, so the row falls into the
                // "Chargement…" case.
                val (cours, suite) = if (emissions != null) Guide.maintenant(emissions)
                    else (null to null)
                (cellule.getChildAt(1) as TextView).text = when {
                    emissions == null -> "Chargement…"
                    cours != null -> "${Guide.heure(cours.debut)}  ${cours.titre}"
                    else -> "Pas de programme"
                }
                // INVISIBLE rather than GONE keeps the bar's space, so rows keep the same height
                // whether or not a show is running.
                cellule.getChildAt(2).visibility = if (cours != null) View.VISIBLE else View.INVISIBLE
                cours?.let {
                    // Times are in seconds. For example, debut 1000, fin 4600 and now 2800 give
                    // 1800*100/3600 = 50. The max(1) prevents division by zero for a show of zero
                    // length.
                    val now = System.currentTimeMillis() / 1000L
                    (cellule.getChildAt(2) as ProgressBar).progress =
                        (((now - it.debut) * 100) / max(1L, it.fin - it.debut)).toInt()
                }
                (cellule.getChildAt(3) as TextView).text =
                    suite?.let { "Ensuite  ${Guide.heure(it.debut)}  ${it.titre}" } ?: ""

                // add returns false once the URL is present, so repeated getView calls for the
                // same row do not queue duplicate fetches.
                if (emissions == null && enCours.add(ch.url)) {
                    pool.execute {
                        val res = Guide.emissions(c, ch)
                        // notifyDataSetChanged runs getView again, which now finds the cache entry
                        // and replaces "Chargement…".
                        principal.post { charge[ch.url] = res; notifyDataSetChanged() }
                    }
                }
                return cellule
            }
        }
        liste.adapter = adaptateur

        // The full channel list is passed along with the chosen channel, so playback has the whole
        // list to work with.
        liste.setOnItemClickListener { _, _, p, _ -> dlg.dismiss(); lire(chaines[p], chaines) }
        // Returning true consumes the long press, so it does not also fire the item click.
        liste.setOnItemLongClickListener { _, _, p, _ -> programme(chaines[p]); true }
        liste.setOnKeyListener { _, key, ev ->
            if (ev.action == KeyEvent.ACTION_DOWN &&
                (key == KeyEvent.KEYCODE_MENU || key == KeyEvent.KEYCODE_INFO)) {
                // If no row is selected, selectedItemPosition is -1, getOrNull yields null and
                // nothing opens, but the key is still consumed.
                chaines.getOrNull(liste.selectedItemPosition)?.let { programme(it) }
                true
            } else false
        }

        val racine = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.parseColor("#0B0D26"))
        }
        racine.addView(TextView(a).apply {
            text = "📅  Guide des programmes"; textSize = 22f
            setTypeface(null, Typeface.BOLD); setTextColor(TEXTE)
            setPadding(dp(20), dp(18), dp(20), dp(2))
        })
        racine.addView(TextView(a).apply {
            text = "OK : regarder · appui long ou touche Menu : programme du jour, rappels et replay (⏪)"
            textSize = 13f; setTextColor(DOUX); setPadding(dp(20), 0, dp(20), dp(10))
        })
        racine.addView(liste, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        dlg.setContentView(racine)
        dlg.setOnDismissListener { pool.shutdownNow() }
        Habillage.surlignerFocus(racine)
        dlg.show()
        // Gives the list focus at once so D-pad navigation works without an extra key press.
        liste.requestFocus()

        // tant que l’écran est ouvert : rafraîchissement toutes les minutes
        val tic = object : Runnable {
            override fun run() {
                // The timer re-posts itself only while the dialog is showing, so the first tick
                // after dismissal ends the loop.
                if (dlg.isShowing) {
                    adaptateur.notifyDataSetChanged(); principal.postDelayed(this, 60_000)
                }
            }
        }
        principal.postDelayed(tic, 60_000)
    }

    /** Programme d’une chaîne, avec rappels et replay. */
    fun programme(ch: Chaine) {
        // Fetches on its own thread rather than using the pool or the cache, so it still works
        // after the guide dialog is closed.
        Thread {
            val emissions = Guide.emissions(c, ch)
            principal.post {
                if (emissions.isEmpty()) {
                    Toast.makeText(a, "Pas de programme pour ${ch.nom}", Toast.LENGTH_SHORT).show()
                    return@post
                }
                val now = System.currentTimeMillis() / 1000L
                // fenêtre de replay de la chaîne en jours (0 si pas prise en charge)
                val fenetre = if (Guide.replayPossible(c, ch)) ch.archive else 0
                // Keeps shows ending after now minus the window in seconds; for example, archive 3
                // keeps anything that ended within the last 259200 seconds.
                val visibles = emissions.filter { it.fin > now - fenetre * 86400L }
                val libelles = visibles.map {
                    // Checks run in order: live, then past (replay), then a reminder already set,
                    // otherwise blank padding to align the times.
                    val marque = when {
                        now in it.debut until it.fin -> "🔴 "
                        it.fin <= now -> "⏪ "
                        Guide.aRappel(a, ch, it) -> "🔔 "
                        else -> "     "
                    }
                    "$marque${Guide.heure(it.debut)}  ${it.titre}"
                }
                Dialogue(a)
                    .setTitle("📅  ${ch.nom}")
                    .setItems(libelles.toTypedArray()) { _, p ->
                        val em = visibles[p]
                        when {
                            now in em.debut until em.fin -> lire(ch, listOf(ch))
                            // The replay URL is built off the main thread. Its length in minutes
                            // gets 5 added, so a 5400-second show requests 95 minutes.
                            em.fin <= now -> Thread {
                                val url = Guide.urlReplay(c, ch, em.debut,
                                    ((em.fin - em.debut) / 60 + 5).toInt())
                                principal.post { lireReplay(url, "⏪ ${em.titre}") }
                            }.start()
                            else -> {
                                // Returns the reminder's new state, which picks the message shown.
                                val actif = Guide.basculerRappel(a, ch, em)
                                Toast.makeText(a,
                                    if (actif) "🔔 Rappel 5 min avant « ${em.titre} »" else "Rappel retiré",
                                    Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    .setNegativeButton("Fermer", null).show()
            }
        }.start()
    }

    /** Fond focusable « façon TV » (cadre or au focus). */
    private fun fondFocus() = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_focused), GradientDrawable().apply {
            cornerRadius = 12 * d; setColor(Color.parseColor("#2A2F7A"))
            setStroke(dp(3), OR)
        })
        addState(intArrayOf(android.R.attr.state_pressed), GradientDrawable().apply {
            cornerRadius = 12 * d; setColor(Color.parseColor("#2A2F7A"))
        })
        addState(intArrayOf(), GradientDrawable().apply {
            cornerRadius = 12 * d; setColor(Color.parseColor("#14174A"))
        })
    }
}
