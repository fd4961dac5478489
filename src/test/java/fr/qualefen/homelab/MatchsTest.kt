/*
 * Drives the matches screen end to end through Robolectric. Banc.serveur is filled with three
 * matches, the home tile opens the screen as a dialog, and helpers read its TextViews or click a
 * row and then pick from the action list that follows. The single test depends on running in
 * order, since each step relies on state left by the one before: the followed team, alarms set
 * then removed, the notification, and finally an unreachable server. Reordering the steps would
 * change what lignes() returns.
 */
package fr.qualefen.homelab

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** La salle des matchs, depuis sa tuile de l'accueil (ticket 12). */
@RunWith(RobolectricTestRunner::class)
class MatchsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * Flattens a view tree depth-first, parent before children, so text lookups reach every
     * TextView inside a dialog's decor view.
     */
    private fun vues(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { vues(g.getChildAt(it)) } } ?: emptyList())

    /** Les textes de l'écran des matchs une fois affiché (attend le serveur), puis le ferme. */
    private fun ecran(): List<String> {
        // The sports news heading only appears once the server answer has been rendered, so
        // waiting for it keeps the reads from seeing a half-built screen.
        Banc.attendre { ShadowDialog.getLatestDialog()?.run { isShowing && vues(window!!.decorView).any { (it as? TextView)?.text == "🏆  Actus (sport)" } } == true }
        return vues(ShadowDialog.getLatestDialog().window!!.decorView).mapNotNull { (it as? TextView)?.text?.toString() }
    }
    /**
     * Match rows are the texts holding an en dash, and only their first line is kept. For example
     * "⭐ PSG – OM\nLigue 1 · beIN Sports 1, DAZN\n…" becomes "⭐ PSG – OM", mark included.
     */
    private fun lignes() = ecran().filter { " – " in it }.map { it.lines()[0] }

    private fun choisir(ligne: String, option: String) {
        // Matches by prefix, so a row label must include any ⭐ or 🔔 mark it currently carries. The
        // click opens an AlertDialog list of actions.
        vues(ShadowDialog.getLatestDialog().window!!.decorView).first { (it as? TextView)?.text?.startsWith(ligne) == true }.performClick()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        // Options are matched by containment, so "Me prévenir" also selects "Me prévenir 15 min
        // avant". The first matching item wins.
        val i = (0 until d.listView.count).first { option in d.listView.adapter.getItem(it).toString() }
        // Idling the main looper lets the click handler and the screen refresh run before the next
        // assertion reads anything.
        d.listView.performItemClick(null, i, i.toLong()); shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun laTuileListeLesMatchsPoseLesRappelsEtGardeLeProgramme() {
        Banc.pointer(ctx)
        // Marks the first-run assistant as done so MainActivity opens straight on the home tiles.
        ctx.getSharedPreferences("affichage", Context.MODE_PRIVATE).edit().putBoolean("assistant_fait", true).commit()
        Banc.serveur.matchs.clear()
        // Offsets are minutes from now: Lyon starts in 24 h, PSG in 48 h, and Brest started 30
        // minutes ago. That is why Brest sorts first and later refuses a reminder.
        val lyon = Banc.serveur.ajouterMatch(24 * 60, "Lyon", "Lens", "Ligue 1", "Canal+")
        Banc.serveur.ajouterMatch(48 * 60, "PSG", "OM", "Ligue 1", "beIN Sports 1", "DAZN")
        Banc.serveur.ajouterMatch(-30, "Brest", "Nice", "Ligue 1")
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.tuiles[6]!!.performClick()
        // Par coup d'envoi ; une équipe suivie passe devant, marquée ⭐.
        assertEquals(listOf("Brest – Nice", "Lyon – Lens", "PSG – OM"), lignes())
        choisir("PSG – OM", "⭐ Suivre OM")
        // Following OM lifts PSG – OM above matches that kick off earlier.
        assertEquals(listOf("⭐ PSG – OM", "Brest – Nice", "Lyon – Lens"), lignes())
        assertTrue(ecran().any { it.startsWith("⭐ PSG – OM\nLigue 1 · beIN Sports 1, DAZN\n") })
        // Rappel 15 min avant le coup d'envoi, puis retiré.
        val am = shadowOf(ctx.getSystemService(AlarmManager::class.java))
        choisir("Lyon – Lens", "Me prévenir 15 min avant")
        // The expected trigger is the kickoff parsed by Foot.debut minus 15 × 60 000 ms, that is
        // 900 000 ms before it.
        assertEquals(Foot.debut(lyon.getString("debut")) - 15 * 60_000, am.nextScheduledAlarm!!.triggerAtTime)
        assertTrue("🔔 Lyon – Lens" in lignes())
        choisir("🔔 Lyon – Lens", "Retirer le rappel")
        assertTrue(am.scheduledAlarms.isEmpty())
        // Un match commencé est refusé.
        choisir("Brest – Nice", "Me prévenir")
        assertEquals("Ce match a déjà commencé", ShadowToast.getTextOfLatestToast())
        assertTrue(am.scheduledAlarms.isEmpty())
        // L'alarme poste la notification ; la toucher ouvre l'écran des matchs.
        choisir("Lyon – Lens", "Me prévenir")
        // Grants the notification permission, then hands the receiver the intent saved inside the
        // alarm's PendingIntent, as if the alarm had fired.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        RappelMatch().onReceive(ctx, shadowOf(am.nextScheduledAlarm!!.operation).savedIntent)
        val n = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        ShadowDialog.getLatestDialog().dismiss()
        // Rebuilds MainActivity from the notification's content intent. Seeing three rows shows
        // that it reopened the matches screen.
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(n.contentIntent).savedIntent).setup()
        assertEquals(3, lignes().size)
        // Serveur injoignable : le dernier programme reçu, dit comme tel.
        ShadowDialog.getLatestDialog().dismiss()
        // Points the account at a loopback port with nothing listening. The screen then shows the
        // stored programme, and the ⭐ row still first shows that the follow choice was kept too.
        ctx.getSharedPreferences("compte", Context.MODE_PRIVATE).edit().putString("serveur", "http://127.0.0.1:1/api").commit()
        a.tuiles[6]!!.performClick()
        assertTrue(ecran().any { "dernier programme reçu" in it })
        assertEquals(listOf("⭐ PSG – OM", "Brest – Nice", "Lyon – Lens"), lignes())
    }
}
