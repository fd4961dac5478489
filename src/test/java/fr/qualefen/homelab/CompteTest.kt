/*
 * Robolectric tests of account features against Banc's server. They cover login, logout, a wrong
 * password and the lock PIN; cross-device sync; connected devices; batched activity upload with
 * requeue on failure; the notification job and single display of each notification; match
 * reminders through AlarmManager; and promo codes for a plain user and for the admin. Because
 * dialogs appear after network calls, nouvelle waits for a showing dialog that differs by identity
 * from those already seen, and choisir only clicks, leaving looper work to that wait.
 */
package fr.qualefen.homelab

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CompteTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()

    /**
     * The cast throws if the latest dialog is not an AlertDialog.
     */
    private fun dernier() = ShadowDialog.getLatestDialog() as AlertDialog
    /** Attend une boîte autre que celles déjà vues. */
    private fun nouvelle(vararg vues: AlertDialog?): AlertDialog {
        // Dialogs are compared with ===. With no arguments, any showing dialog is accepted.
        Banc.attendre { ShadowDialog.getLatestDialog().let { it != null && it.isShowing && vues.none { v -> v === it } } }
        return dernier()
    }
    private fun lignes(d: AlertDialog) = (0 until d.listView.adapter.count).map { d.listView.adapter.getItem(it).toString() }
    /**
     * The click does not idle the looper. The following nouvelle or Banc.attendre runs the posted
     * work.
     */
    private fun choisir(d: AlertDialog, i: Int) { d.listView.performItemClick(null, i, i.toLong()) }
    /**
     * Collects the EditTexts depth-first, so they come out in layout order.
     */
    private fun champs(v: View): List<EditText> = when (v) {
        is EditText -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { champs(v.getChildAt(it)) }
        else -> emptyList()
    }
    /**
     * getValue throws if the server has no account for that address.
     */
    private fun compte(email: String) = Banc.serveur.comptes.getValue(email)
    /** ⚙ Paramètres depuis l'accueil, puis son entrée `t`. */
    private fun parametres(t: String) {
        // Each call opens a fresh home screen and taps tile 5 (settings), then picks the first
        // entry containing t.
        Banc.accueil(ctx).tuiles[5]!!.performClick()
        val p = dernier(); choisir(p, lignes(p).indexOfFirst { t in it })
    }

    @Test
    fun connexionDeconnexionEtMauvaisMotDePasse() {
        // The account is created on the server the first time it is used.
        Banc.connecter(ctx, "lea@hubmedia.test", "bon")
        assertTrue(Identification.aJeton(ctx) && Identification.estIdentifie(ctx))
        assertEquals("lea@hubmedia.test", Identification.email(ctx))
        // The first name comes back from the login.
        assertEquals("Lea", Identification.prenom(ctx))
        // A plain account may use mon_espace but not iptv.
        assertTrue(Identification.optionPermise(ctx, "mon_espace"))
        assertFalse(Identification.optionPermise(ctx, "iptv"))
        assertFalse(Identification.estInvite(ctx) || Identification.estAdmin(ctx))
        assertEquals("lea@hubmedia.test", Identification.identifiantsEspace(ctx).first)

        // Logout clears the local token at once. The server drops the device asynchronously, hence
        // the wait.
        Identification.deconnecter(ctx)
        assertFalse(Identification.aJeton(ctx) || Identification.estIdentifie(ctx) || Identification.optionPermise(ctx, "mon_espace"))
        Banc.attendre { compte("lea@hubmedia.test").appareils.isEmpty() }

        // Calling connecter directly returns the HTTP code and response, and a 401 stores no
        // token.
        val (code, r) = Identification.connecter(ctx, "lea@hubmedia.test", "faux")
        assertEquals(401, code)
        assertFalse(Identification.aJeton(ctx))
        // erreur turns the 401 into the "Mot de passe incorrect" toast.
        erreur(ctx, code, r)
        assertEquals("Mot de passe incorrect", ShadowToast.getTextOfLatestToast())

        Banc.connecter(ctx, Banc.serveur.emailAdmin)
        assertTrue(Identification.estAdmin(ctx))
        // Le PIN du verrou : seul le bon code passe ; vide, il n'y a plus de PIN.
        Identification.reglerPin(ctx, "1234")
        assertTrue(Identification.verifierPin(ctx, "1234"))
        assertFalse(Identification.verifierPin(ctx, "4321"))
        // A null PIN removes it, and the old code no longer passes.
        Identification.reglerPin(ctx, null)
        assertFalse(Identification.pinDefini(ctx) || Identification.verifierPin(ctx, "1234"))
    }

    @Test
    fun synchroEntreDeuxAppareils() {
        Banc.connecter(ctx, "sync@hubmedia.test", "mdp")
        Vpn.enregistrer(ctx, ProfilVpn("p1", "Maison", "wireguard", "[Interface]\n[Peer]"))
        Distant.enregistrer(ctx, Connexion("n1", "NAS", "webdav", "http://nas.local/dav", "moi", "pw"))
        // partager = true makes the position part of the synced data.
        Iptv.memoriserPosition(ctx, "http://film/1.mp4", 600_000, 3_600_000, partager = true)
        val c = compte("sync@hubmedia.test")
        // The test waits, under the account's donnees lock, until all three sections have reached
        // the server.
        Banc.attendre { synchronized(c.donnees) { listOf("vpn", "serveurs", "positions").all { c.sections().has(it) } } }

        // Un autre appareil : rien en mémoire, même compte.
        for (n in listOf("compte", "vpn", "fichiers", "iptv_positions"))
            // Clearing these four preference files simulates a new device on the same account.
            ctx.getSharedPreferences(n, Context.MODE_PRIVATE).edit().clear().commit()
        // Logging in again pulls the synced sections back down.
        Banc.connecter(ctx, "sync@hubmedia.test", "mdp")
        assertEquals(listOf("Maison"), Vpn.profils(ctx).map { it.nom })
        assertEquals(listOf("http://nas.local/dav"), Distant.connexions(ctx).map { it.url })
        // The position is a (position, duration) pair in milliseconds.
        assertEquals(600_000L to 3_600_000L, Iptv.position(ctx, "http://film/1.mp4"))
    }

    @Test
    fun appareilsConnectes() {
        Banc.connecter(ctx, "app@hubmedia.test", "mdp")
        val c = compte("app@hubmedia.test")
        // A second device token is registered on the server for the same account.
        Banc.serveur.nouveauJeton(c, "tablette-1", "Tablette du salon", "tablette")
        parametres("Appareils connectés")
        val liste = nouvelle()
        val l = lignes(liste)
        // Two devices are listed: this one and the tablet.
        assertEquals(2, l.size)
        val moi = l.indexOfFirst { "(cet appareil)" in it }
        // Exactly one row is marked as the current device.
        assertEquals(1, l.count { "(cet appareil)" in it })
        // Tapping the current device only shows a toast.
        choisir(liste, moi)
        assertEquals("C'est l'appareil que tu utilises", ShadowToast.getTextOfLatestToast())

        // With two rows, 1 - moi picks the other one (0 becomes 1, 1 becomes 0).
        choisir(liste, 1 - moi)
        val conf = nouvelle(liste)
        conf.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // After confirming, the list reopens as a new dialog.
        val rouverte = nouvelle(liste, conf)
        // Only this device's id remains on the server.
        assertEquals(listOf(Identification.idAppareil(ctx)), c.appareils.keys.toList())
        assertEquals(1, lignes(rouverte).size)
    }

    @Test
    fun activiteEnLotEtRemiseEnFile() {
        Banc.connecter(ctx, "act@hubmedia.test", "mdp")
        val prefs = ctx.getSharedPreferences("compte", Context.MODE_PRIVATE)
        // Port 1 on loopback makes the send fail.
        prefs.edit().putString("serveur", "http://127.0.0.1:1/api").commit()
        // Reads Activite's private static queue by reflection, so it can be emptied and watched.
        val file = Activite::class.java.getDeclaredField("file").apply { isAccessible = true }.get(null) as JSONArray
        synchronized(file) { while (file.length() > 0) file.remove(0) }   // restes d'autres tests
        Activite.noter(ctx, "film", "Dune")
        Activite.noter(ctx, "tele", "TF1")
        // The batch of two events fails to send and is put back in the queue.
        Activite.envoyer(ctx)
        // L'envoi échoue : le lot revient dans la file.
        Banc.attendre { synchronized(file) { file.length() == 2 } }

        // The app is aimed back at the working server.
        Banc.pointer(ctx)
        Activite.noter(ctx, "fichiers", "photo.jpg")
        // Advances main-looper time 30 s so any delayed send comes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        val c = compte("act@hubmedia.test")
        Banc.attendre { synchronized(c.donnees) { c.activite().isNotEmpty() } }
        // Waiting a little longer ensures a second batch would have arrived before the count.
        Thread.sleep(200)
        val lots = synchronized(c.donnees) { c.activite().toList() }
        // One batch holds all three events in order, with the requeued ones first.
        assertEquals(1, lots.size)
        val ev = lots[0].getJSONArray("evenements")
        assertEquals(listOf("film", "tele", "fichiers"), (0 until ev.length()).map { ev.getJSONObject(it).getString("type") })
    }

    @Test
    fun notificationsPlanifieesEtMontreesUneFois() {
        // Scheduling also creates the homelab_alertes channel.
        Notifications.planifier(ctx)
        val nm = ctx.getSystemService(NotificationManager::class.java)
        assertTrue(nm.getNotificationChannel("homelab_alertes") != null)
        val job = ctx.getSystemService(JobScheduler::class.java).allPendingJobs
            .single { it.service.className == VerificationNotifications::class.java.name }
        // The check job runs every 15 minutes on any network.
        assertEquals(15 * 60_000L, job.intervalMillis)
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.networkType)
        assertTrue(job.isPersisted)                                    // elle relance l'appli après un redémarrage

        // Notification permission is granted before verifier tries to post.
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Banc.connecter(ctx, "notif@hubmedia.test", "mdp")
        val c = compte("notif@hubmedia.test")
        c.notifier("Bienvenue", "Ton espace est prêt")
        c.notifier("Partage", "Léa t'a partagé un dossier")
        // verifier fetches the server's pending notifications and posts each one.
        Notifications.verifier(ctx)
        val sn = shadowOf(nm)
        assertEquals(setOf("Bienvenue", "Partage"), sn.allNotifications.map { it.extras.getString("android.title") }.toSet())
        nm.cancelAll()
        Notifications.verifier(ctx)
        // After cancelAll, verifying again posts nothing, so already shown notifications are not
        // repeated.
        assertEquals(0, sn.allNotifications.size)
        c.notifier("Stockage", "Ton espace est plein à 90 %")
        Notifications.verifier(ctx)
        // Only the newly added notification appears.
        assertEquals(listOf("Stockage"), sn.allNotifications.map { it.extras.getString("android.title") })
    }

    @Test
    fun rappelsDeMatch() {
        // Times are formatted to the minute in Paris time.
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.FRANCE).apply { timeZone = TimeZone.getTimeZone("Europe/Paris") }
        // The match starts three hours from now.
        val m = JSONObject().put("debut", iso.format(Date(System.currentTimeMillis() + 3 * 3600_000)))
            .put("nom", "PSG – OM").put("competition", "Ligue 1").put("equipes", JSONArray(listOf("PSG", "OM")))
        val foot = ctx.getSharedPreferences("foot", Context.MODE_PRIVATE)
        // A stale reminder is seeded and is gone once a new reminder is set.
        foot.edit().putStringSet("rappels", setOf("2020-01-01T20:00|Vieux match")).commit()
        val am = shadowOf(ctx.getSystemService(AlarmManager::class.java))

        // The return value is true whenever the toggle acts, whether adding or removing.
        assertTrue(Foot.basculerRappel(ctx, m))
        assertEquals(setOf(Foot.cle(m)), foot.getStringSet("rappels", null))
        assertEquals(1, am.scheduledAlarms.size)
        // The second toggle removes the reminder and cancels its alarm.
        assertTrue(Foot.basculerRappel(ctx, m))
        assertFalse(Foot.aUnRappel(ctx, m))
        assertEquals(0, am.scheduledAlarms.size)
        val commence = JSONObject().put("debut", iso.format(Date(System.currentTimeMillis() - 60_000))).put("nom", "Déjà")
        // A match that started a minute ago is refused, and no alarm is set.
        assertFalse(Foot.basculerRappel(ctx, commence))
        assertEquals(0, am.scheduledAlarms.size)

        // L'alarme sonne : RappelMatch montre la notification et oublie le rappel.
        Foot.basculerRappel(ctx, m)
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The intent saved in the alarm's PendingIntent is delivered straight to RappelMatch.
        val intent = shadowOf(am.scheduledAlarms.single().operation).savedIntent
        RappelMatch().onReceive(ctx, intent)
        assertFalse(Foot.aUnRappel(ctx, m))
        val n = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The notification title is the match name with a fixed lead time.
        assertEquals("🏆 PSG – OM dans 15 minutes", n.extras.getString("android.title"))
    }

    @Test
    fun menuPremiumNonPaye() {
        Banc.connecter(ctx, "bonus@hubmedia.test", "mdp")
        parametres("Essai, parrainage")
        val menu = nouvelle()
        // This account is not offered the trial entry.
        assertTrue(lignes(menu).none { "Essayer" in it })
        choisir(menu, lignes(menu).indexOfFirst { "code promo" in it })
        val saisie = nouvelle(menu)
        // The code "noel" does not exist on the server, so it is refused.
        champs(saisie.window!!.decorView).single().setText("noel")
        saisie.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Refusé : l'appli le dit et ne garde aucune remise.
        Banc.attendre { ShadowToast.getTextOfLatestToast() != null }
        // No discount is stored after the refusal.
        assertEquals("", Bonus.promoRemise(ctx))
    }

    @Test
    fun codesPromoAdmin() {
        Banc.connecter(ctx, Banc.serveur.emailAdmin)
        parametres("🏷  Codes promo")
        val liste = nouvelle()
        // The positive button on the list opens the creation form.
        liste.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val form = nouvelle(liste)
        // List item 1 selects the percentage discount type.
        choisir(form, 1)   // remise en %
        // The form's two fields come in order: code, then value.
        val (code, valeur) = champs(form.window!!.decorView)
        code.setText("ETE25"); valeur.setText("25")
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val apres = nouvelle(liste, form)
        // The server stored the promo with type remise and value 25.
        val promo = compte(Banc.serveur.emailAdmin).promos().getValue("ETE25")
        assertEquals("remise", promo.getString("type"))
        assertEquals(25, promo.getInt("valeur"))
        // The reopened list shows the row as "ETE25  ·  −25 %".
        val i = lignes(apres).indexOfFirst { it.startsWith("ETE25  ·  −25 %") }
        assertTrue(i >= 0)

        choisir(apres, i)
        val conf = nouvelle(liste, form, apres)
        // Confirming deletes the code from the server and reopens the list without it.
        conf.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val vide = nouvelle(liste, form, apres, conf)
        assertTrue(lignes(vide).none { it.startsWith("ETE25") })
        assertNull(compte(Banc.serveur.emailAdmin).promos()["ETE25"])
    }
}
