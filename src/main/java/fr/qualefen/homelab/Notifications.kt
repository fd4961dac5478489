package fr.qualefen.homelab

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import org.json.JSONObject

/** Les notifications du compte : canal « homelab_alertes » et vérification régulière auprès du serveur. */
object Notifications {
    const val CANAL = "homelab_alertes"
    private const val TACHE = 4207

    /** Crée le canal et planifie VerificationNotifications toutes les 15 min, avec réseau, même après un redémarrage. */
    fun planifier(ctx: Context) {
        if (Build.VERSION.SDK_INT >= 26) {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(NotificationChannel(CANAL, "Alertes HubMédia", NotificationManager.IMPORTANCE_HIGH))
        }
        val js = ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        // Déjà planifiée : on ne remet pas la période à zéro.
        if (js.allPendingJobs.any { it.id == TACHE }) return
        js.schedule(JobInfo.Builder(TACHE, ComponentName(ctx, VerificationNotifications::class.java))
            .setPeriodic(15 * 60_000L)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(true)                 // gardée au redémarrage : elle relance l'application
            .build())
    }

    /** Lit les nouvelles notifications du compte (fil de travail) et montre chacune une seule fois. */
    fun verifier(ctx: Context) {
        if (!Identification.aJeton(ctx)) return
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        val p = ctx.getSharedPreferences("compte", Context.MODE_PRIVATE)
        val depuis = p.getLong("notif_dernier", 0L)
        val (code, r) = Identification.appelDirect(ctx, "plus/notifications", JSONObject().put("depuis", depuis))
        val arr = r?.optJSONArray("notifications")
        if (code != 200 || arr == null) return
        var dernier = depuis
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optLong("id")
            if (id <= depuis) continue
            val ouvrir = PendingIntent.getActivity(ctx, 7,
                Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val n = IconeNotif.construire(ctx, NotificationCompat.Builder(ctx, CANAL)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(o.optString("titre"))
                .setContentText(o.optString("texte"))
                .setStyle(NotificationCompat.BigTextStyle().bigText(o.optString("texte")))
                .setContentIntent(ouvrir)
                .setAutoCancel(true))
            try { NotificationManagerCompat.from(ctx).notify("compte", id.toInt(), n) } catch (_: SecurityException) {}
            dernier = maxOf(dernier, id)
        }
        p.edit().putLong("notif_dernier", dernier).apply()
    }
}
