/*
 * Builds the home-screen widget that offers to resume the most recent non-live history entry that
 * still has a stored playback position. Both the system's onUpdate and toutMettreAJour go through
 * vues, which reads Iptv history and positions on every call, so the widget reflects stored state
 * at the time of each redraw. Tapping the widget starts LecteurVideo with that entry's url, title
 * and sorte.
 */
package fr.qualefen.homelab

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

/** Widget « Reprendre » : la dernière vidéo commencée ; le toucher la relance où elle en était. */
class WidgetReprise : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        // Every placed widget id gets the same views in one call, since the content does not
        // depend on which instance is drawn.
        manager.updateAppWidget(ids, vues(context))
    }

    companion object {
        /** Redessine tous les widgets posés (appelé quand une position est mémorisée). */
        fun toutMettreAJour(ctx: Context) {
            val mgr = AppWidgetManager.getInstance(ctx)
            val ids = mgr.getAppWidgetIds(ComponentName(ctx, WidgetReprise::class.java))
            // Skips the work when no widget of this provider is on the home screen.
            if (ids.isNotEmpty()) mgr.updateAppWidget(ids, vues(ctx))
        }

        /** La dernière vidéo de l'historique qui a une position à reprendre. */
        private fun aReprendre(ctx: Context): Pair<Chaine, Pair<Long, Long>>? =
            Iptv.historique(ctx).asSequence().filter { it.sorte != "live" }
                .mapNotNull { ch -> Iptv.position(ctx, ch.url)?.let { ch to it } }.firstOrNull()

        private fun vues(ctx: Context): RemoteViews {
            val v = RemoteViews(ctx.packageName, R.layout.widget_reprise)
            val r = aReprendre(ctx)
            if (r == null) {
                v.setTextViewText(R.id.reprise_titre, "Rien à reprendre")
                v.setTextViewText(R.id.reprise_detail, "Les films commencés apparaîtront ici")
                return v
            }
            val (ch, pos) = r
            // The pair is read as (position, duration) in milliseconds, and the division floors.
            // For example, 600_000 of 3_600_000 leaves 3_000_000 ms, which gives 50 min.
            val reste = (pos.second - pos.first) / 60_000
            v.setTextViewText(R.id.reprise_titre, "▶  " + ch.nom)
            v.setTextViewText(R.id.reprise_detail, "Reprendre · encore $reste min")
            // A fixed request code with FLAG_UPDATE_CURRENT reuses one pending intent and replaces
            // its extras with the current entry. NEW_TASK is set because the activity is launched
            // from outside any activity.
            v.setOnClickPendingIntent(R.id.reprise_fond, PendingIntent.getActivity(ctx, 1,
                Intent(ctx, LecteurVideo::class.java).putExtra("url", ch.url).putExtra("titre", ch.nom)
                    .putExtra("sorte", ch.sorte).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            return v
        }
    }
}
