/*
 * Polls an open discussion thread every four seconds. Each run reloads it through
 * EcranDiscussions.filCharger, then posts itself again through discussions.principal.
 */
package fr.qualefen.homelab

import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import kotlin.jvm.internal.Ref

class FilRelanceRunnable internal constructor(
    private val ouvert: Ref.BooleanRef,
    private val discussions: EcranDiscussions,
    private val fil: Ref.ObjectRef<String>,
    private val dernier: Ref.IntRef,
    private val admin: Ref.BooleanRef,
    private val dlg: Ref.ObjectRef<AlertDialog?>,
    private val defile: ScrollView,
    private val vues: HashMap<Int, TextView>,
    private val messages: LinearLayout
) : Runnable {

    override fun run() {
        // Once the open flag is cleared, the run returns without posting again, and the loop ends.
        if (!ouvert.element) return

        EcranDiscussions.filCharger(fil, ouvert, discussions, dernier, admin, dlg, defile, vues,
            messages)
        discussions.principal.postDelayed(this, 4000L)
    }
}
