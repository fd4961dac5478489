/*
 * Paints a non-interactive overlay of a bulb garland and falling snow, starting GONE.
 * onSizeChanged seeds the flake records from the view size; onDraw draws the garland, then moves
 * and paints the flakes, and schedules another frame while either flag is on. The public flags and
 * colours are read on every frame. One Paint is reused, so each draw sets its colour before its
 * alpha.
 */
package fr.qualefen.homelab

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.SystemClock
import android.view.View
import java.util.Random
import kotlin.math.sin

/**
 * Effets de fêtes superposés à l'écran :
 *  - guirlande : un fil en arcs réguliers ; les ampoules portent un halo doux
 *    et un éclat qui pulse.
 *  - neige : flocons discrets et lents, dérive sinusoïdale.
 */
class EffetFetes(ctx: Context) : View(ctx) {

    var neige = false; var guirlande = false; var margeHaut = 0; var margeBas = 0
    var couleurOr = Color.parseColor("#E8B84A"); var clair = false

    private val densite = ctx.resources.displayMetrics.density
    private val pinceau = Paint(Paint.ANTI_ALIAS_FLAG)
    private val fil = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 1f }
    private val chemin = Path()
    /**
     * Each flake is x, y, radius, fall step per frame and drift phase, all in pixels except the
     * phase.
     */
    private val flocons = Array(26) { floatArrayOf(0f, 0f, 0f, 0f, 0f) }
    private val rnd = Random()

    init { isClickable = false; isFocusable = false; importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO; visibility = GONE }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        // Reseeded on every resize: radius 0.8–2.2 dp, fall 0.25–0.7 dp per frame, phase 0 to
        // about 2π.
        for (f in flocons) { f[0] = rnd.nextFloat() * w; f[1] = rnd.nextFloat() * h; f[2] = 0.8f * densite + rnd.nextFloat() * 1.4f * densite; f[3] = 0.25f * densite + rnd.nextFloat() * 0.45f * densite; f[4] = rnd.nextFloat() * 6.28f }
    }

    override fun onDraw(c: Canvas) {
        super.onDraw(c); if (visibility != VISIBLE || width == 0) return
        val t = SystemClock.uptimeMillis()
        if (guirlande) guirlande(c, t)
        if (neige) {
            for (f in flocons) {
                f[1] += f[3]; f[0] += (sin(t / 1800.0 + f[4]) * 0.25 * densite).toFloat()
                // A flake 6 px past the bottom restarts 6 px above the top at a new random x.
                if (f[1] > height + 6) { f[1] = -6f; f[0] = rnd.nextFloat() * width }
                pinceau.color = if (clair) Color.parseColor("#7C93BF") else Color.WHITE
                // Alpha grows with size: radius 3 px at density 2 adds 37, giving 92 in dark mode.
                pinceau.alpha = (if (clair) 90 else 55) + (f[2] / densite * 25f).toInt()
                c.drawCircle(f[0], f[1], f[2], pinceau)
            }
        }
        if (neige || guirlande) postInvalidateOnAnimation()
    }

    private fun guirlande(c: Canvas, t: Long) {
        val y0 = margeHaut + 62f * densite
        val creux = 7f * densite
        // At least two spans; for example, width 1080 at density 2.75 gives 1080/495 = 2.
        val nb = maxOf(2, (width / (180f * densite)).toInt())
        val largeur = width.toFloat() / nb
        // fil : un arc quadratique par travée
        fil.color = if (clair) Color.parseColor("#8A6A1F") else couleurOr
        fil.alpha = if (clair) 150 else 110
        fil.strokeWidth = 1.1f * densite
        chemin.reset(); chemin.moveTo(0f, y0)
        for (i in 0 until nb) {
            val x0 = i * largeur
            // The control point sits 2·creux below, so each arc's midpoint dips exactly creux.
            chemin.quadTo(x0 + largeur / 2f, y0 + 2f * creux, x0 + largeur, y0)
        }
        c.drawPath(chemin, fil)
        // ampoules avec halo, placées le long de chaque arc
        var n = 0
        for (i in 0 until nb) {
            val x0 = i * largeur
            // Five bulbs per span at u = 1/6…5/6; endpoints are skipped so joins get no doubled
            // bulb.
            for (k in 1 until 6) {
                val u = k / 6f
                val x = (1 - u) * (1 - u) * x0 + 2f * (1 - u) * u * (x0 + largeur / 2f) + u * u * (x0 + largeur)
                val y = (1 - u) * (1 - u) * y0 + 2f * (1 - u) * u * (y0 + 2f * creux) + u * u * y0
                // The pulse runs from 0 to 1; each bulb's 1.7 rad phase offset keeps neighbours
                // out of step.
                val tw = 0.5f + 0.5f * sin(t / 900.0 + n * 1.7).toFloat()
                val base = if (clair) COULEURS[n % COULEURS.size] else couleurOr
                // halo : grand disque doux
                pinceau.color = base
                pinceau.alpha = ((if (clair) 45 else 30) * tw).toInt()
                c.drawCircle(x, y, 5f * densite, pinceau)
                // noyau : petit éclat qui « tient » la forme
                pinceau.color = if (!clair && n % 3 == 0) Color.WHITE else base
                pinceau.alpha = (150f + 100f * tw).toInt().coerceAtMost(255)
                c.drawCircle(x, y, (if (clair) 2.4f else 1.8f) * densite, pinceau)
                n++
            }
        }
    }

    private val COULEURS = intArrayOf(
        Color.parseColor("#D64545"), Color.parseColor("#2E9E5B"),
        Color.parseColor("#E8B84A"), Color.parseColor("#3D7BD9"))
}
