/*
 * Drives the discussion screens of MainActivity through Robolectric with French resources, against
 * the replacement server Banc.serveur. The tests cover room lists filtered by membership and
 * search text, the message thread with sending, links, video cards and periodic rereads, member
 * management by an admin, and the YouTube link parser. Each screen test first stores two display
 * flags, then builds the activity, then steers the screen through dialogs. The helpers always act
 * on the dialog returned by ShadowDialog.getLatestDialog, so the order in which dialogs open
 * decides what they see. Banc.attendre waits for asynchronous server replies before each
 * assertion.
 */
package fr.qualefen.homelab

import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.text.Spanned
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr")
class DiscussionsTest {
    /**
     * A getter, so each access reads Banc.serveur at that moment instead of a value captured when
     * the test instance was built.
     */
    private val s get() = Banc.serveur

    private fun activite(): MainActivity {
        // commit finishes the write before returning, so the activity built on the next line
        // already reads both flags.
        RuntimeEnvironment.getApplication().getSharedPreferences("affichage", Context.MODE_PRIVATE).edit()
            .putBoolean("assistant_fait", true).putBoolean("effets_saison", false).commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Flattens a view tree depth first, with each view listed before its descendants; a view that
     * is not a ViewGroup yields a one-element list.
     */
    private fun vues(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { vues(g.getChildAt(it)) } } ?: emptyList())
    /**
     * EditText is a TextView subclass and is excluded, so typed input never counts as displayed
     * text in contient or texte.
     */
    private fun textes(d: Dialog) = vues(d.window!!.decorView).filterIsInstance<TextView>().filter { it !is EditText }
    /**
     * first throws when no text view contains t, so a missing label fails the test at that step.
     */
    private fun texte(d: Dialog, t: String) = textes(d).first { it.text.toString().contains(t) }
    /**
     * A null dialog gives false, which lets callers pass e.dlgFil before the thread dialog exists.
     */
    private fun contient(d: Dialog?, t: String) = d != null && textes(d).any { it.text.toString().contains(t) }
    private fun derniere() = ShadowDialog.getLatestDialog()
    /**
     * Reads the labels of the AlertDialog's list through the adapter's toString; with no list view
     * or adapter the count falls back to 0 and the result is empty.
     */
    private fun elements(d: Dialog) = (d as AlertDialog).listView?.adapter.let { ad -> (0 until (ad?.count ?: 0)).map { ad!!.getItem(it).toString() } }
    /**
     * Clicks the row of the latest dialog's list at the position of the first label containing t,
     * with a null view argument.
     */
    private fun choisir(t: String) { val d = derniere() as AlertDialog; d.listView.performItemClick(null, elements(d).indexOfFirst { it.contains(t) }, 0) }
    /**
     * Idles the main looper after the click so that work posted by the button handler runs before
     * the next step.
     */
    private fun appuyer(b: Int) { (derniere() as AlertDialog).getButton(b).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    /**
     * Advances Robolectric's clock by s seconds on the main looper, running delayed tasks such as
     * the thread's periodic reread without real waiting.
     */
    private fun patienter(s: Long) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s)) }

    /** Ouvre les salons depuis l'écran d'accueil, puis le fil du salon `nom`. */
    private fun ouvrirFil(a: MainActivity, nom: String): EcranDiscussions {
        // The room list comes from the server, so the method waits for the name to appear, clicks
        // that text, then waits until dlgFil is showing before returning the screen.
        val e = EcranDiscussions(a)
        e.afficher()
        Banc.attendre { contient(derniere(), nom) }
        texte(derniere(), nom).performClick()
        Banc.attendre { e.dlgFil?.isShowing == true }
        return e
    }

    @Test
    fun salonsFiltresPuisFilOuvert() {
        val a = activite()
        EcranDiscussions(a).afficher()
        // Without a session the screen only shows a prompt to sign in, which is dismissed before
        // the account is connected.
        assertTrue(contient(derniere(), "Connecte-toi"))
        derniere().dismiss()

        Banc.connecter(a, "salons@hubmedia.test")
        s.creerSalon("Famille Martin", "salons@hubmedia.test")
        s.creerSalon("Foot du jeudi", "autre@hubmedia.test", "salons@hubmedia.test")
        s.creerSalon("Secret", "autre@hubmedia.test")
        val e = EcranDiscussions(a)
        e.afficher()
        Banc.attendre { contient(derniere(), "Famille Martin") }
        val liste = derniere()
        assertTrue(contient(liste, "Foot du jeudi"))
        assertFalse(contient(liste, "Secret"))

        // Typing FOOT in capitals still keeps the room whose name is written in mixed case, so the
        // filter is checked as case-insensitive.
        vues(liste.window!!.decorView).filterIsInstance<EditText>().single().setText("FOOT")
        assertFalse(contient(liste, "Famille Martin"))
        texte(liste, "Foot du jeudi").performClick()
        Banc.attendre { e.dlgFil?.isShowing == true }
        // Choosing a room closes the room list while the thread dialog opens.
        assertFalse(liste.isShowing)
        assertTrue(contient(e.dlgFil, "Foot du jeudi"))
    }

    @Test
    fun filMessagesEnvoiLiensEtVideos() {
        val a = activite()
        Banc.connecter(a, "fil@hubmedia.test")
        val id = s.creerSalon("Cuisine", "chef@hubmedia.test", "fil@hubmedia.test")
        // The message holds one YouTube link and one ordinary link; the bubble is expected to lose
        // the YouTube text and keep the other as a clickable span.
        s.ecrireDans(id, "chef@hubmedia.test", "Regarde https://youtu.be/dQw4w9WgXcQ et la recette https://exemple.org/tarte")
        val e = ouvrirFil(a, "Cuisine")
        val fil = e.dlgFil!!
        Banc.attendre { contient(fil, "Regarde") }
        val bulle = texte(fil, "Regarde")
        assertFalse(bulle.text.contains("youtu.be"))
        assertTrue(contient(fil, "Vidéo YouTube"))   // hors ligne : le titre d'attente reste
        // Pas admin : pas de bouton des membres.
        assertEquals(View.GONE, (fil as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).visibility)

        // Un message vide n'est pas envoyé.
        val saisie = vues(fil.window!!.decorView).filterIsInstance<EditText>().single()
        // Buttons are matched by their French label, which relies on the class's fr qualifier.
        val envoyer = vues(fil.window!!.decorView).filterIsInstance<Button>().first { it.text.toString() == "Envoyer" }
        // Clearing the server's call log first lets the check below see only the calls made by
        // this blank send.
        s.appels.clear(); saisie.setText("   "); envoyer.performClick()
        // A real sleep followed by an idle gives a background request time to reach the server, so
        // the absence of a send call is meaningful.
        Thread.sleep(300); shadowOf(Looper.getMainLooper()).idle()
        assertFalse("plus/discussions/envoyer" in s.appels)
        saisie.setText("Bonjour le chef"); envoyer.performClick()
        Banc.attendre { contient(fil, "Bonjour le chef") }
        // A successful send empties the input field.
        assertEquals("", saisie.text.toString())

        // Relu toutes les 4 s : seuls les nouveaux messages s'ajoutent, en bas.
        s.ecrireDans(id, "chef@hubmedia.test", "À table !")
        // Four seconds of virtual time reach the reread interval.
        patienter(4)
        Banc.attendre { contient(fil, "À table !") }
        // Only one bubble still contains the first message, so the reread appended the new message
        // without adding the existing ones again.
        assertEquals(1, textes(fil).count { it.text.contains("Regarde") })

        // Un lien : le fil se ferme, la page s'ouvre dans l'application, le fil revient ensuite.
        val lien = (bulle.text as Spanned).getSpans(0, bulle.text.length, LienCliquableSpan::class.java).single()
        // Calls the span's click handler directly on the bubble.
        lien.onClick(bulle)
        Banc.attendre { !fil.isShowing }
        assertEquals(View.VISIBLE, a.web.visibility)
        // The in-app WebView loads the ordinary link, and a second later dlgFil is null while the
        // page is shown.
        assertEquals("https://exemple.org/tarte", shadowOf(a.web).lastLoadedUrl)
        patienter(1)
        assertTrue(e.dlgFil == null)
        // Going back closes the page; the thread then reopens as a new dialog instance, which the
        // !== check confirms.
        a.onBackPressedDispatcher.onBackPressed()
        patienter(1)
        Banc.attendre { e.dlgFil?.isShowing == true && contient(e.dlgFil, "Vidéo YouTube") }
        val fil2 = e.dlgFil!!
        assertTrue(fil2 !== fil)

        // La carte : la miniature ouvre le lecteur, ⬇ le choix du téléchargement.
        (texte(fil2, "▶").parent as View).performClick()
        assertTrue(vues(derniere().window!!.decorView).any { it is WebView })
        derniere().dismiss()
        // The download arrow opens a dialog asking where to store the file.
        textes(fil2).first { it.text.toString() == "⬇" }.performClick()
        assertTrue(contient(derniere(), "Où la ranger ?"))
    }

    @Test
    fun membresGeresParLAdmin() {
        val a = activite()
        Banc.connecter(a, "gerant@hubmedia.test")
        // Two accounts exist on the server, so the later add by pseudonym has an account to
        // resolve.
        s.compte("luc@hubmedia.test", "x"); s.compte("zoe@hubmedia.test", "x")
        val id = s.creerSalon("Club", "gerant@hubmedia.test", "luc@hubmedia.test")
        // The room object is read directly, so its admins and membres sets can be checked after
        // each action in the dialogs.
        val salon = s.salon(id)!!
        val e = ouvrirFil(a, "Club")
        // Here the connected account is the first address given to creerSalon and sees the neutral
        // members button, which the previous test found hidden for a plain member.
        val membres = (e.dlgFil as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL)
        assertEquals(View.VISIBLE, membres.visibility)
        membres.performClick()
        // Two rows, one per member; the thread dialog stays open beneath the members list.
        Banc.attendre { derniere() is AlertDialog && elements(derniere()).size == 2 }
        assertTrue(e.dlgFil!!.isShowing)

        // Nommer admin, puis retirer ce rôle : la liste revient à jour.
        choisir("Luc"); choisir("Nommer admin")
        // Each pair of choisir calls picks a member row, then an action in the menu that follows.
        // The wait also needs the row's icon prefix to change, which shows that the list is
        // rebuilt after the server update.
        Banc.attendre { "luc@hubmedia.test" in salon.admins && elements(derniere()).contains("👑  Luc") }
        choisir("Luc"); choisir("Retirer le rôle")
        Banc.attendre { "luc@hubmedia.test" !in salon.admins && elements(derniere()).contains("👤  Luc") }

        // Retirer du salon, après confirmation.
        choisir("Luc"); choisir("Retirer du salon")
        // Removal goes through a confirmation dialog, after which only the connected account
        // remains in the list.
        appuyer(AlertDialog.BUTTON_POSITIVE)
        Banc.attendre { "luc@hubmedia.test" !in salon.membres && elements(derniere()) == listOf("👑  Gerant") }

        // Ajouter par pseudo : vide, refusé ; sinon ajouté.
        appuyer(AlertDialog.BUTTON_POSITIVE)
        // The first positive press, on the members list, opens the add dialog; this second press
        // submits an empty pseudonym, which is refused with a toast and leaves one member.
        appuyer(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Indique le pseudo à ajouter", ShadowToast.getTextOfLatestToast())
        assertEquals(1, salon.membres.size)
        // The members list is reopened from the thread's neutral button before the second attempt.
        membres.performClick()
        Banc.attendre { derniere() is AlertDialog && elements(derniere()) == listOf("👑  Gerant") }
        appuyer(AlertDialog.BUTTON_POSITIVE)
        // A lowercase pseudonym is entered; the wait expects the matching account's address in
        // membres and a capitalised label in the list.
        vues(derniere().window!!.decorView).filterIsInstance<EditText>().single().setText("zoe")
        appuyer(AlertDialog.BUTTON_POSITIVE)
        Banc.attendre { "zoe@hubmedia.test" in salon.membres && elements(derniere()).contains("👤  Zoe") }
    }

    @Test
    fun filFermeNeRelitPlus() {
        val a = activite()
        Banc.connecter(a, "ferme@hubmedia.test")
        // lectures counts the server's reads of this room: the first comes from opening the
        // thread, the second after four seconds.
        val salon = s.salon(s.creerSalon("Calme", "ferme@hubmedia.test"))!!
        val e = ouvrirFil(a, "Calme")
        Banc.attendre { salon.lectures == 1 }
        patienter(4)
        Banc.attendre { salon.lectures == 2 }
        val fil = e.dlgFil!!
        // Dismissing the thread brings back a different dialog, the room list, which still shows
        // the room name.
        fil.dismiss()
        Banc.attendre { derniere() !== fil && contient(derniere(), "Calme") }
        // The baseline is taken only after a real pause and an idle, so a read already in flight
        // is counted before it.
        Thread.sleep(300); shadowOf(Looper.getMainLooper()).idle()
        val apres = salon.lectures
        // Twelve seconds cover three reread intervals; an unchanged count shows that the periodic
        // reread stopped with the closed dialog.
        patienter(12)
        Thread.sleep(300); shadowOf(Looper.getMainLooper()).idle()
        assertEquals(apres, salon.lectures)
    }

    @Test
    fun videosTrouveesEtTexteSansLiens() {
        // The input mixes link forms: a full watch URL, a bare youtu.be link without a scheme, a
        // repeated id, a mobile shorts link and a live link.
        val t = "a https://www.youtube.com/watch?v=AAAAAAAAAAA b youtu.be/BBBBBBBBBBB " +
            "https://youtu.be/AAAAAAAAAAA m.youtube.com/shorts/CCCCCCCCCCC https://youtube.com/live/DDDDDDDDDDD"
        val v = VideosYoutube.trouver(t)
        // The ids come in order of first appearance, the repeat is dropped and the live form is
        // not recognised.
        assertEquals(listOf("AAAAAAAAAAA", "BBBBBBBBBBB", "CCCCCCCCCCC"), v.map { it.id })
        // url keeps the link exactly as written, without adding a scheme.
        assertEquals("youtu.be/BBBBBBBBBBB", v[1].url)
        // Every recognised occurrence is removed, the repeat included, and the spaces around it
        // collapse to one; the unrecognised live link stays.
        assertEquals("a b https://youtube.com/live/DDDDDDDDDDD", VideosYoutube.sansLiens(t, v))
        // With no videos the text comes back unchanged, double and trailing spaces included.
        assertEquals("rien  ici ", VideosYoutube.sansLiens("rien  ici ", emptyList()))
    }
}
