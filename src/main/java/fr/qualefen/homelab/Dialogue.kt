package fr.qualefen.homelab

import android.content.Context
import androidx.appcompat.app.AlertDialog

/** Les boîtes de dialogue, au style de l'habillage. */
class Dialogue(ctx: Context) : AlertDialog.Builder(ctx, Habillage.styleDialogue(ctx)) {
    override fun create(): AlertDialog = super.create().also { Habillage.suivre(it) }
    override fun show(): AlertDialog {
        val d = super.show()
        // Sur un écran large, la boîte s'élargit.
        try {
            val cfg = context.resources.configuration
            if (cfg.screenWidthDp >= 600) {
                val dens = context.resources.displayMetrics.density
                val largeur = (minOf(cfg.screenWidthDp * 0.7f, 760f).coerceAtLeast(520f) * dens).toInt()
                d.window?.setLayout(largeur, -2)   // WRAP_CONTENT
            }
        } catch (e: Exception) { /* dimension par défaut en cas d'échec */ }
        return d
    }
}
