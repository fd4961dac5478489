package fr.qualefen.homelab

import android.view.HapticFeedbackConstants
import android.widget.TextView

// Répétition automatique d'une action tant que le doigt reste appuyé
class RepeterRunnable(private val f: () -> Unit, private val view: TextView) : Runnable {
    override fun run() { f(); view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        // It reposts itself every 140 ms until it is removed from Tele.principal.
        Tele.principal.postDelayed(this, 140) }
}
