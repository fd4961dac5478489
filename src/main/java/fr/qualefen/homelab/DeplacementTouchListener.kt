/*
 * Lets a tile be dragged around the screen, opened with a tap or sent to its options with a long
 * press. ACTION_DOWN records offsets and arms a 500 ms long-press runnable. ACTION_MOVE either
 * cancels that runnable once the finger travels past 10dp, or ignores movement after the long
 * press has fired. On release, a dragged tile snaps to the nearest slot in activity.cases and
 * swaps with whatever tile held it.
 */
package fr.qualefen.homelab

import android.annotation.SuppressLint
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

internal class DeplacementTouchListener(tuile: View, options: () -> Unit,
    private val activity: MainActivity, private val maxX: Float,
    private val maxY: Float, private val index: Int,
    private val ouvrir: () -> Unit) : View.OnTouchListener {
    // Drag moves the tile; long press opens the options
    var dx = 0f

    /**
     * dx and dy are the view position minus the raw touch point, so the tile keeps the same grip
     * under the finger. For example, a view at x=100 touched at rawX=150 gives dx=-50, and a
     * finger at 200 then puts the view at 150.
     */
    var dy = 0f

    /**
     * sx and sy hold where the finger went down; the 10dp drag threshold is measured from here.
     */
    var sx = 0f

    var sy = 0f

    /**
     * Set once the threshold is passed; it blocks the long press and the tap.
     */
    var bouge = false

    /**
     * Set only by appuiLong; once true, movement no longer starts a drag.
     */
    var long = false

    val appuiLong = Runnable {
            // Rechecked here because the runnable may already be queued when a move begins.
            if (!bouge) {
                long = true
                tuile.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                options()
            }
        }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, e: MotionEvent): Boolean {
        when (e.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
                dx = v.x - e.rawX; dy = v.y - e.rawY
                sx = e.rawX; sy = e.rawY; bouge = false; long = false
                // Long press at 500ms with haptic feedback
                v.postDelayed(appuiLong, 500)
                v.bringToFront()
                v.animate().scaleX(1.08f).scaleY(1.08f).setDuration(120).start()
                return true
            }
        MotionEvent.ACTION_MOVE -> {
                // Example: with dp(10)=30px, moving from rawX 200 to 231 starts the drag, but
                // moving to 229 does not.
                if (!long && (abs(e.rawX - sx) > activity.dp(10) || abs(e.rawY - sy) > activity.dp(10))) {
                    bouge = true; v.removeCallbacks(appuiLong)
                }
                if (bouge) {
                    // Clamped so the tile stays between 0 and maxX, and between 0 and maxY.
                    v.x = (e.rawX + dx).coerceIn(0f, maxX)
                    v.y = (e.rawY + dy).coerceIn(0f, maxY)
                }
                return true
            }
        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                v.removeCallbacks(appuiLong)
                // drop springs back
                v.animate().scaleX(1f).scaleY(1f).setDuration(120).start()
                if (bouge) {
                    // swap: dropping on another tile
                    val ancienne = activity.cases[index] ?: activity.caseProche(v.x, v.y)
                    val cible = activity.caseProche(v.x, v.y)
                    // Only the first other tile mapped to the target slot is moved.
                    val occupant = activity.cases.entries.firstOrNull { it.key != index && it.value == cible }?.key
                    occupant?.let { o ->  // swap with occupant: no overlap
                        activity.cases[o] = ancienne
                        activity.tuiles[o]?.let { activity.placer(it, ancienne, true) }
                    }
                    // Called after both map entries are updated, so both tiles have their new
                    // slots before memoriserCases runs.
                    activity.cases[index] = cible; activity.placer(v, cible, true)
                    activity.memoriserCases()
                } else if (!long && e.actionMasked == MotionEvent.ACTION_UP) ouvrir()  // tap
                return true
            }
        }
        return true
    }
}
