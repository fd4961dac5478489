/*
 * Exercises the TV features through Robolectric. It covers the home TV tile and the personal
 * subscription form, and IptvActivity browsing of a local Xtream-style FournisseurIptv. It also
 * covers playback in LecteurVideo with viewing stats and resume positions, the programme guide
 * with reminders and replay, offline downloads, and server lists managed by an admin account.
 * Helpers find views by text in the activity or in the newest dialog, click the nearest clickable
 * ancestor, pick list items, and idle the main looper after every action so handlers run before
 * assertions. Settings go through Iptv preferences and are read back from there.
 */
package fr.qualefen.homelab

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/** La télévision : écran TV, navigateur IPTV, lecture, guide, hors ligne, widget, listes du serveur. */
@RunWith(RobolectricTestRunner::class)
class TeleVisionTest {
    /**
     * The provider is started on first use and then reused by every test. Its address,
     * credentials, time zone and schedule feed the expected values.
     */
    companion object { val f by lazy { FournisseurIptv().demarrer() } }
    private val app = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Advances the main looper's clock by s seconds, letting timed work run, such as the periodic
     * position save and the minute of live viewing.
     */
    private fun passer(s: Long) = shadowOf(Looper.getMainLooper()).idleFor(s, TimeUnit.SECONDS)
    private fun vues(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { vues(v.getChildAt(it)) } else emptyList()
    private fun textes(v: View) = vues(v).filterIsInstance<TextView>().map { it.text.toString() }
    private fun dialogue() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun fenetre(): View = ShadowDialog.getLatestDialog().window!!.decorView

    private fun cliquer(racine: View, t: String, long: Boolean = false) {
        // Takes the first TextView containing t, then climbs to the nearest clickable ancestor,
        // because a row may handle clicks on a container rather than on its label.
        var v: View = vues(racine).filterIsInstance<TextView>().first { it.text.contains(t) }
        while (!v.isClickable) v = v.parent as View
        if (long) v.performLongClick() else v.performClick()
        idle()
    }

    private fun choisir(t: String) {
        val l: ListView = dialogue().listView
        // Matches by containment on each adapter item's toString, and the first match wins.
        val i = (0 until l.adapter.count).first { l.adapter.getItem(it).toString().contains(t) }
        l.performItemClick(null, i, i.toLong()); idle()
    }

    private fun bouton(quel: Int) { dialogue().getButton(quel).performClick(); idle() }
    private fun ok() = bouton(AlertDialog.BUTTON_POSITIVE)

    /**
     * Builds an Xtream account on the test provider; passing another password produces the refusal
     * case.
     */
    private fun xtream(mdp: String = f.mdp) = CompteIptv("x1", "Fournisseur", "xtream", f.adresse, f.utilisateur, mdp)

    /** Ouvre IptvActivity comme EcranIptv.ouvrirCompte. */
    private fun iptv(c: CompteIptv, attendre: Boolean = true): IptvActivity {
        // Stores and selects the account, then starts IptvActivity with forcer set to true.
        // Waiting for a non-empty chaines means the catalogue has loaded before the test looks at
        // the screen.
        Iptv.enregistrer(app, c); Iptv.choisirCompte(app, c.id)
        val a = Robolectric.buildActivity(IptvActivity::class.java, Intent(app, IptvActivity::class.java)
            .putExtra("forcer", true)).setup().get()
        if (attendre) Banc.attendre { a.chaines.isNotEmpty() }
        return a
    }

    private fun accueil(): MainActivity {
        // Marks the first-run assistant as done so the home tiles appear directly.
        app.getSharedPreferences("affichage", 0).edit().putBoolean("assistant_fait", true).commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test fun ecranTeleEtMonAbonnement() {
        Banc.connecter(app)
        val m = accueil()
        m.tuiles[0]!!.performClick()
        Banc.attendre { textes(fenetre()).any { it.startsWith("Aucune liste proposée") } }
        cliquer(fenetre(), "Mon abonnement")
        cliquer(fenetre(), "Ajouter mon abonnement")
        // The form's four EditTexts are destructured in order; the first one is not needed here.
        val (_, url, util, mdp) = vues(fenetre()).filterIsInstance<EditText>()
        ok()
        // Submitting the empty form flags the address first.
        assertEquals("Adresse obligatoire", url.error)
        // Switching the type to Xtream Codes makes a username required, as the next error shows.
        cliquer(fenetre(), "Xtream Codes")
        url.setText(f.adresse)
        ok()
        assertEquals("Identifiant obligatoire", util.error)
        util.setText(f.utilisateur); mdp.setText(f.mdp)
        ok()
        assertTrue(shadowOf(m).nextStartedActivity.getBooleanExtra("forcer", false))
        assertEquals("127.0.0.1 xtream", Iptv.comptes(app).single().let { "${it.nom} ${it.type}" })
        // Modifier puis supprimer (appui long), l'onglet « Mon abonnement » étant gardé.
        m.tuiles[0]!!.performClick(); idle()
        // A long press on the saved account opens its menu; the screen reopens on the « Mon
        // abonnement » tab.
        cliquer(fenetre(), "127.0.0.1", long = true); choisir("Modifier")
        vues(fenetre()).filterIsInstance<EditText>()[0].setText("Maison")
        ok()
        assertEquals("Maison", Iptv.comptes(app).single().nom)
        m.tuiles[0]!!.performClick(); idle()
        cliquer(fenetre(), "Maison", long = true); choisir("Supprimer")
        assertTrue(Iptv.comptes(app).isEmpty())
        // The playback row switches to another application, which is stored as "externe" and
        // relabels the row.
        cliquer(fenetre(), "Lecture : lecteur de l'appli"); choisir("Autre application")
        assertEquals("externe", Lecture.choix(app))
        assertTrue(textes(fenetre()).any { it.startsWith("Lecture : autre application") })
    }

    @Test fun navigateurIptv() {
        val a = iptv(xtream()); val e = a.window.decorView
        // Section counts come from the provider's catalogue: 3 live channels, 4 films and 2
        // series.
        assertTrue(textes(e).containsAll(listOf("📺  Télévision (3)", "🎬  Films (4)", "🍿  Séries (2)")))
        cliquer(e, "Séries (2)"); cliquer(e, "Drames (1)"); cliquer(e, "Les Vagues")
        // Opening a series loads its seasons in a dialog, so the test waits for it before picking
        // season 2, whose two episodes are then listed.
        Banc.attendre { ShadowDialog.getLatestDialog()?.isShowing == true }
        choisir("Saison 2 (2 épisodes)")
        assertEquals(2, textes(e).count { it.contains("Les Vagues - S2E") })
        // Hiding Sport stores it in the "masquees" set and drops the live count from 3 to 2.
        a.choisirCategories(); choisir("Sport"); ok()
        assertEquals(setOf("Sport"), Iptv.ensemble(app, "masquees"))
        assertTrue(textes(e).contains("📺  Télévision (2)"))
        // Search ignores case: "COURSE" finds "Course Folle".
        a.rechercherTexte("COURSE")
        assertTrue(textes(e).containsAll(listOf("🔎  « COURSE » (1)", "Course Folle")))
        // Favoris : ajout, ordre, retrait.
        cliquer(e, "Course Folle", long = true); choisir("Ajouter aux favoris")
        a.rechercherTexte("Dîner"); cliquer(e, "Le Dîner", long = true); choisir("Ajouter aux favoris")
        a.remplirAccueil(); cliquer(e, "Favoris")
        // drop(1) discards the first ⭐-prefixed text so that only the favourite rows are counted.
        fun favoris() = textes(e).filter { it.startsWith("⭐ ") }.drop(1)
        assertEquals(2, favoris().size)
        val second = favoris()[1].removePrefix("⭐ ")
        // "Monter" moves the second favourite to first place; "Retirer" then leaves a single
        // favourite.
        cliquer(e, second, long = true); choisir("Monter")
        assertEquals("⭐ $second", favoris()[0])
        cliquer(e, second, long = true); choisir("Retirer")
        assertEquals(1, favoris().size)
    }

    @Test fun ficheSerieParAppuiLong() {
        val a = iptv(xtream()); val e = a.window.decorView
        cliquer(e, "Séries (2)"); cliquer(e, "Drames (1)"); cliquer(e, "Les Vagues", long = true); choisir("Fiche")
        // The sheet arrives asynchronously as a single TextView with one field per line, hence the
        // wait on the exact text.
        Banc.attendre { textes(fenetre()).contains("Titre : Les Vagues\nRésumé : Les Vagues : 2 saisons\nGenre : Drames\nNote : 7.9") }
    }

    @Test fun reprendreLesVideosCommencees() {
        val a = iptv(xtream()); val e = a.window.decorView
        assertFalse(textes(e).contains("▶  Reprendre"))
        // Saves 2 minutes into a 10-minute film. The screen then gains a resume row whose subtitle
        // reads "reprise à 2:00", from 120 000 ms.
        Iptv.memoriserPosition(app, a.chaines.first { it.nom == "Ciel Rouge" }.url, 120_000, 600_000)
        a.remplirAccueil(); cliquer(e, "▶  Reprendre")
        assertTrue(textes(e).containsAll(listOf("▶  Reprendre", "Comédies · ★ 8.2 · ▶ reprise à 2:00")))
        // Of all catalogue names, only Ciel Rouge appears under the resume section.
        assertEquals(listOf("Ciel Rouge"), textes(e).filter { t -> a.chaines.any { it.nom == t } })
    }

    @Test fun rappelsReposesAuDemarrage() {
        val t = System.currentTimeMillis() / 1000
        // Stores two guide reminders whose starts, in seconds, are one hour and one minute ahead.
        app.getSharedPreferences("rappels_iptv", 0).edit().putString("liste", org.json.JSONArray(listOf(t + 3600, t + 60)
            .map { org.json.JSONObject().put("cle", "1_$it").put("titre", "É$it").put("debut", it) }).toString()).commit()
        (app as HubMedia).onCreate()
        val am = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager)
        // Only the one-hour reminder gets an alarm, at its start minus 300 000 ms (5 minutes). For
        // the reminder starting in 60 s, that trigger time would already be past.
        assertEquals(listOf((t + 3600) * 1000 - 300_000), am.scheduledAlarms.map { it.triggerAtTime })
    }

    @Test fun refusDuFournisseur() {
        val a = iptv(xtream(mdp = "faux"), attendre = false)
        // With a wrong password, the provider's refusal banner replaces the loading text.
        Banc.attendre { textes(a.window.decorView).contains("⚠️  Identifiant ou mot de passe refusé par le fournisseur") }
        assertFalse(textes(a.window.decorView).contains("Chargement des chaînes…"))
    }

    @Test fun ordresDeTri() {
        val a = iptv(xtream()); val e = a.window.decorView
        cliquer(e, "Films (4)")
        val t = textes(e)
        // Récents ; mieux notés (note puis ajout).
        assertTrue(t.contains("Ciel Rouge · bienvenue · Course Folle"))
        assertTrue(t.contains("Ciel Rouge · Course Folle · Le Dîner"))
        // A group header is a single word plus a one-digit count, such as "Comédies (3)".
        fun groupes() = textes(e).filter { Regex("^[^ ]+ \\(\\d\\)$").matches(it) }
        assertEquals(listOf("Action (1)", "Comédies (3)"), groupes())
        val comedies = a.chaines.filter { it.groupe == "Comédies" }
        val attendus = mapOf("nom" to "bienvenue,Ciel Rouge,Le Dîner", "nom_desc" to "Le Dîner,Ciel Rouge,bienvenue",
            "recents" to "Ciel Rouge,bienvenue,Le Dîner", "notes" to "Ciel Rouge,Le Dîner,bienvenue")
        // Each order is stored under "tri" before trier is called, and the key is the assertion
        // message so a failure names the order.
        for ((tri, noms) in attendus) {
            Iptv.regler(app, "tri", tri)
            assertEquals(tri, noms, a.trier(comedies).joinToString(",") { it.nom })
        }
        // The loop leaves "tri" on "notes", so redrawing the section puts Comédies before Action
        // and lists the rows by rating.
        a.remplirSection("films")
        assertEquals(listOf("Comédies (3)", "Action (1)"), groupes())
        cliquer(e, "Comédies (3)")
        val lignes = textes(e).filter { it in comedies.map { c -> c.nom } }
        assertEquals(listOf("Ciel Rouge", "Le Dîner", "bienvenue"), lignes)
        a.choisirCategories()
        val l = dialogue().listView.adapter
        // The category picker lists every group across sections alphabetically, including the
        // Sport group hidden earlier.
        assertEquals("Action,Comédies,Drames,Infos,Policiers,Sport", (0 until l.count).joinToString(",") { "${l.getItem(it)}" })
    }

    @Test fun lectureEtStats() {
        val a = iptv(xtream()); val e = a.window.decorView
        cliquer(e, "Télévision (3)"); cliquer(e, "Infos (2)"); cliquer(e, "euro Actu")
        // Playing a live channel starts LecteurVideo with the group's channels as its list,
        // beginning with the clicked one.
        assertEquals(LecteurVideo::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertEquals(listOf("euro Actu", "Info Continue"), LecteurVideo.liste.map { it.nom })
        val c = Robolectric.buildActivity(LecteurVideo::class.java).setup()
        val v = shadowOf(c.get().video)
        assertEquals(LecteurVideo.liste[0].url, v.videoURIString)
        // The shadow VideoView never prepares by itself, so onPrepared is called by hand to start
        // counting playback.
        v.onPreparedListener.onPrepared(null)
        // Channel up switches to the next list entry and shows a toast starting with its name.
        c.get().onKeyDown(KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP))
        assertEquals(LecteurVideo.liste[1].url, v.videoURIString)
        Banc.attendre { ShadowToast.getTextOfLatestToast()?.startsWith("Info Continue\n") == true }
        v.onPreparedListener.onPrepared(null)
        // 61 seconds of live viewing followed by a pause is recorded as 1 min in the stats.
        passer(61)
        c.pause()
        Stats.afficher(a)
        assertTrue(textes(fenetre()).any { it.contains("📺 TV en direct : 1 min") })
        // The neutral button clears the stats: the next display reports nothing for the year.
        bouton(AlertDialog.BUTTON_NEUTRAL)
        Stats.afficher(a)
        assertTrue(textes(fenetre()).any { it.startsWith("Rien encore cette année") })
        // Un film : position gardée toutes les 10 s, puis « Continuer » proposé.
        val film = a.chaines.first { it.nom == "Le Dîner" }
        Lecture.lire(a, film.url, film.nom, listOf(film))
        val c2 = Robolectric.buildActivity(LecteurVideo::class.java).setup()
        val v2 = shadowOf(c2.get().video)
        // Sets a 10-minute duration and seeks to 2 minutes. After 11 seconds the 10-second save
        // has run, storing 120 000 ms of 600 000 ms.
        v2.setDuration(600_000); v2.onPreparedListener.onPrepared(null); c2.get().video.seekTo(120_000)
        passer(11)
        assertEquals(120_000L to 600_000L, Iptv.position(app, film.url))
        c2.pause()
        // Reopening the film offers "Continuer (2:00)", which hands LecteurVideo a resume point of
        // 120 000 ms.
        a.rechercherTexte("Dîner"); cliquer(e, "Le Dîner"); choisir("Continuer (2:00)")
        assertEquals(120_000L, LecteurVideo.reprise)
        // Autre application introuvable : le lecteur intégré prend le relais.
        shadowOf(app).checkActivities(true)
        Lecture.choisir(a) {}; choisir("Autre application")
        Lecture.lire(a, film.url, film.nom)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Aucune application vidéo"))
    }

    @Test fun guideRappelEtReplay() {
        val a = iptv(xtream()); val e = a.window.decorView
        cliquer(e, "Guide des programmes")
        val guide = fenetre()
        Banc.attendre { textes(guide).any { it.startsWith("Ensuite ") } }
        val maintenant = System.currentTimeMillis() / 1000
        val emissions = f.emissions(1)
        // The provider's programmes for channel 1 are (start, end, title) triples in seconds; the
        // test takes the one airing now and the one after it.
        val (cours, suite) = emissions.indexOfFirst { maintenant >= it.first && maintenant < it.second }
            .let { emissions[it] to emissions[it + 1] }
        // Guide lines read start time, two spaces, then the title; the following programme is
        // prefixed with "Ensuite".
        assertTrue(textes(guide).contains("${Guide.heure(cours.first)}  ${cours.third}"))
        assertTrue(textes(guide).contains("Ensuite  ${Guide.heure(suite.first)}  ${suite.third}"))
        // Programme du jour : rappel posé puis retiré ; replay d'une émission passée.
        val ch = a.chaines.first { it.nom == "Info Continue" }
        fun programme(t: String) {
            val avant = ShadowDialog.getLatestDialog()
            // Builds an EcranGuide with a no-op first callback and a replay callback that plays
            // through Lecture. It then waits for a new dialog before picking the line.
            EcranGuide(a, xtream(), listOf(ch), { _, _ -> }, { url, titre -> Lecture.lire(a, url, titre) }).programme(ch)
            Banc.attendre { ShadowDialog.getLatestDialog() != avant }
            choisir(t)
        }
        val suivante = "${Guide.heure(suite.first)}  ${suite.third}"
        programme(suivante)
        // Choosing a future programme records one reminder and schedules an alarm.
        assertEquals(1, Guide.rappels(app).size)
        assertNotNull(shadowOf(app.getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager).nextScheduledAlarm)
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        // Firing the receiver directly posts a notification titled 📺 plus the programme title.
        RappelEmission().onReceive(app, Intent().putExtra("titre", suite.third).putExtra("cle", "k"))
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager)
        assertEquals("📺 ${suite.third}", nm.allNotifications.single().extras.getString("android.title"))
        // The reminded line now carries 🔔, and choosing it again removes the reminder.
        programme("🔔 $suivante")
        assertTrue(Guide.rappels(app).isEmpty())
        val passe = emissions[0]
        // Past programmes are marked ⏪, and choosing one plays a replay URL.
        programme("⏪ ${Guide.heure(passe.first)}  ${passe.third}")
        Banc.attendre { LecteurVideo.liste.firstOrNull()?.url?.contains("/timeshift/") == true }
        // The expected URL is address/timeshift/user/password/65/ followed by the start formatted
        // as yyyy-MM-dd:HH-mm in the provider's time zone, then /1.ts.
        val fmt = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply { timeZone = TimeZone.getTimeZone(f.fuseau) }
        assertEquals("${f.adresse}/timeshift/${f.utilisateur}/${f.mdp}/65/${fmt.format(Date(passe.first * 1000))}/1.ts",
            LecteurVideo.liste[0].url)
    }

    @Test fun filmsHorsLigne() {
        val a = iptv(xtream()); val e = a.window.decorView
        a.rechercherTexte("Course"); cliquer(e, "Course Folle", long = true); choisir("Télécharger")
        // Downloading asks for confirmation, and the DownloadManager request targets the film URL.
        ok()
        val req = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).getRequest(0)
        assertEquals(a.chaines.first { it.nom == "Course Folle" }.url, shadowOf(req).uri.toString())
        // Le gestionnaire de téléchargements de l'hôte : on pose le fichier nous-mêmes.
        val fichier = File(shadowOf(req).destination.path!!)
        fichier.writeBytes(Iptv.telecharger(shadowOf(req).uri.toString()).toByteArray())
        shadowOf(req).status = DownloadManager.STATUS_RUNNING
        HorsLigne.ecranVideos(a)
        // While the download runs, the offline entry ends with "(en cours…)". Once it succeeds,
        // the entry is found by the file's readable size.
        assertTrue(dialogue().listView.adapter.getItem(0).toString().endsWith("(en cours…)"))
        shadowOf(req).status = DownloadManager.STATUS_SUCCESSFUL
        HorsLigne.ecranVideos(a); choisir(tailleLisible(fichier.length())); choisir("Regarder")
        assertEquals(android.net.Uri.fromFile(fichier).toString(), LecteurVideo.liste[0].url)
        HorsLigne.ecranVideos(a); choisir(tailleLisible(fichier.length())); choisir("Supprimer")
        // Deleting removes both the file and its offline record.
        assertFalse(fichier.exists())
        assertTrue(HorsLigne.videos(app).isEmpty())
    }

    @Test fun adminListesEtListesProposees() {
        val m = accueil()
        // Signs in as the server admin and opens the admin screen for server lists.
        fun admin() { Banc.connecter(app, Banc.serveur.emailAdmin, "admin"); AdminIptv(m).afficher() }
        admin()
        Banc.attendre { ShadowDialog.getLatestDialog() != null }
        cliquer(fenetre(), "Nouvelle liste")
        val (nom, url, util, mdp) = vues(fenetre()).filterIsInstance<EditText>()
        nom.setText("Famille"); url.setText(f.adresse); util.setText(f.utilisateur); mdp.setText(f.mdp)
        ok()
        // The new list shows as Xtream Codes and Premium.
        Banc.attendre { textes(fenetre()).contains("Xtream Codes · Premium") }
        // Un compte gratuit ne la voit pas, puis la voit une fois le groupe ajouté.
        fun ecranTele(): View {
            Banc.connecter(app, "tele@hubmedia.test")
            // Forces the server-lists tab, then opens the TV screen as an ordinary account and
            // waits until loading ends.
            m.getSharedPreferences("iptv", 0).edit().putString("onglet", "serveur").commit()
            EcranIptv(m).afficher()
            Banc.attendre { !textes(fenetre()).contains("Chargement…") }
            return fenetre()
        }
        // An account without Premium does not see the Premium list.
        assertTrue(textes(ecranTele()).any { it.startsWith("Aucune liste proposée") })
        fun modifier(nouveau: String, gratuit: Boolean = false) {
            admin()
            Banc.attendre { textes(fenetre()).contains("＋  Nouvelle liste") }
            cliquer(fenetre(), "📡  Famille")
            vues(fenetre()).filterIsInstance<EditText>()[0].setText(nouveau)
            // Ticking Gratuit makes the list visible to that account. Choosing it copies it into
            // the local accounts, where forcer is false, unlike for a personal subscription.
            if (gratuit) cliquer(fenetre(), "Gratuit")
            ok()
            Banc.attendre { textes(fenetre()).contains("📡  $nouveau") }
        }
        modifier("Famille 2", gratuit = true)
        cliquer(ecranTele(), "Famille 2")
        val copie = Iptv.comptes(app).single()
        assertEquals(CompteIptv(copie.id, "Famille 2", "xtream", f.adresse, f.utilisateur, f.mdp), copie)
        assertFalse(shadowOf(m).nextStartedActivity.getBooleanExtra("forcer", true))
        // Une liste changée sur le serveur remplace sa copie périmée.
        modifier("Famille 3")
        cliquer(ecranTele(), "Famille 3")
        assertEquals(listOf("Famille 3"), Iptv.comptes(app).map { it.nom })
        admin()
        Banc.attendre { textes(fenetre()).contains("📡  Famille 3") }
        // A long press followed by OK deletes the list, and it disappears from the admin screen.
        cliquer(fenetre(), "Famille 3", long = true); ok()
        Banc.attendre { !textes(fenetre()).contains("📡  Famille 3") && textes(fenetre()).contains("＋  Nouvelle liste") }
    }

    @Test fun positionsASeuils() {
        // A position of 20 s out of 600 s is below the saving threshold, so nothing is stored.
        Iptv.memoriserPosition(app, "a", 20_000, 600_000)
        assertNull(Iptv.position(app, "a"))
        Iptv.memoriserPosition(app, "a", 120_000, 600_000)
        assertEquals(120_000L to 600_000L, Iptv.position(app, "a"))
        // A position of 550 s out of 600 s, near the end, clears the stored position; a zero
        // duration stores nothing either.
        Iptv.memoriserPosition(app, "a", 550_000, 600_000)
        assertNull(Iptv.position(app, "a"))
        Iptv.memoriserPosition(app, "b", 120_000, 0)
        assertNull(Iptv.position(app, "b"))
        Iptv.memoriserPosition(app, "c", 100_000, 600_000)
        // Only "c" counts as started: "a" was cleared and "b" was never stored, while 100 s of 600
        // s is enough.
        assertEquals(setOf("c"), Iptv.commences(app))
    }

    @Test fun guideMaintenant() {
        val t = System.currentTimeMillis() / 1000
        // Times are seconds. Guide.maintenant returns the programme airing now paired with the
        // next one, and null as the first element when nothing airs.
        val avant = Emission(t - 7200, t - 3600, "avant", ""); val apres = Emission(t + 600, t + 4200, "après", "")
        assertEquals(null to apres, Guide.maintenant(listOf(avant, apres)))
        val cours = Emission(t - 60, t + 600, "en cours", "")
        assertEquals(cours to apres, Guide.maintenant(listOf(avant, cours, apres)))
        // A programme ending exactly now is not current, so its end bound is exclusive.
        assertEquals(null to apres, Guide.maintenant(listOf(Emission(t - 60, t, "finie", ""), apres)))
    }
}
