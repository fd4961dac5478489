package fr.qualefen.homelab

import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View

class LienCliquableSpan internal constructor(
    private val discussions: EcranDiscussions,
    private val lien: URLSpan
) : ClickableSpan() {

    override fun onClick(v: View) {
        // Marque la sortie du fil, ferme son dialogue puis ouvre le lien.
        discussions.quitterPourLien = true
        // dlgFil may be null; the link still opens when no dialog is showing.
        discussions.dlgFil?.dismiss()
        discussions.a.ouvrirLien(lien.url)
    }
}
