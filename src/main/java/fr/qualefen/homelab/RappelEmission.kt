/*
 * Broadcast receiver that turns an alarm into a high-priority reminder for a programme, built from
 * the intent's titre, chaine, debut and cle extras. On Android 13 and later it stops before doing
 * anything if notification permission is denied. Otherwise it calls Notifications.planifier, then
 * builds the notification through IconeNotif.construire; tapping it opens MainActivity with
 * raccourci set to iptv.
 */
package fr.qualefen.homelab

import android.Manifest
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

class RappelEmission : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) return
        Notifications.planifier(context)
        val ouvrir = PendingIntent.getActivity(context, 9,
            Intent(context, MainActivity::class.java).putExtra("raccourci", "iptv").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val debut = intent.getLongExtra("debut", 0L)
        val n = IconeNotif.construire(context, NotificationCompat.Builder(context, Notifications.CANAL)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle("📺 " + (intent.getStringExtra("titre") ?: "Votre émission"))
            .setContentText("À " + Guide.heure(debut) + " sur " + (intent.getStringExtra("chaine") ?: ""))
            .setContentIntent(ouvrir)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH))
        // The hash of the cle extra is the notification id, so a later reminder with the same key
        // replaces the earlier one; a missing key gives id 0.
        try { NotificationManagerCompat.from(context).notify((intent.getStringExtra("cle") ?: "").hashCode(), n) } catch (_: SecurityException) {}
    }
}
