/*
 * Broadcast receiver for match reminders that first passes the cle extra to Foot.rappelPasse,
 * which runs even when posting is then refused for lack of notification permission on Android 13
 * and later. It then calls Notifications.planifier and posts a high-priority notification whose
 * title and text come from the titre and texte extras. Tapping the notification opens MainActivity
 * with raccourci set to foot.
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

class RappelMatch : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Foot.rappelPasse(context, intent.getStringExtra("cle") ?: "")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) return
        Notifications.planifier(context)
        // Request code 8, versus 9 for the programme reminder, keeps the two PendingIntents
        // distinct, and FLAG_UPDATE_CURRENT refreshes the extras when one is reused.
        val ouvrir = PendingIntent.getActivity(context, 8,
            Intent(context, MainActivity::class.java).putExtra("raccourci", "foot").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = IconeNotif.construire(context, NotificationCompat.Builder(context, Notifications.CANAL)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(intent.getStringExtra("titre") ?: "Match dans 15 minutes")
            .setContentText(intent.getStringExtra("texte") ?: "")
            .setContentIntent(ouvrir)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH))
        try { NotificationManagerCompat.from(context).notify((intent.getStringExtra("cle") ?: "").hashCode(), n) } catch (_: SecurityException) {}
    }
}
