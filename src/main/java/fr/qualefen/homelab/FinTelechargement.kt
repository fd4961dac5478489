package fr.qualefen.homelab

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Le gestionnaire avertit l'appli quand un téléchargement est terminé.
 *  Telechargements termine alors l'enregistrement du fichier. */
class FinTelechargement : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return
        val dmId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
        // The extra defaults to -1 when it is missing.
        if (dmId < 0) return
        // goAsync keeps the broadcast alive while the thread works, and finally always releases
        // it, even when the work fails. Errors are dropped.
        val attente = goAsync()
        Thread {
            try { Telechargements.finEnregistrement(context.applicationContext, dmId) }
            catch (_: Exception) {} finally { attente.finish() }
        }.start()
    }
}
