/*
 * Robolectric tests of MainActivity's home screen: tile taps and drag reordering, arrow-key focus,
 * settings menus, the web view and its popups, the first-run wizard, accessibility and theme,
 * seasonal effects, the app lock, the iptv shortcut, VPN file detection, and VPN import and
 * connection. Each test opens activities through ouvrir, which records the controllers so apres
 * can tear them down. Dialogs are located through ShadowDialog by their title text. boite polls
 * with Banc.attendre because many actions finish on other threads against Banc's server. Helpers
 * that click also run the main looper so posted work is done before assertions.
 */
package fr.qualefen.homelab

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.FragmentActivity
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import java.io.File
import java.time.Duration
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

/** Tests de l'accueil : une ouverture par tâche du ticket 4, puis les règles. */
@RunWith(RobolectricTestRunner::class)
class AccueilTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * The "affichage" preferences hold the display keys these tests set directly: assistant_fait,
     * theme, taille_texte, animations_reduites and effets_saison.
     */
    private fun affichage() = ctx.getSharedPreferences("affichage", Context.MODE_PRIVATE)

    /**
     * Before each test, the app is aimed at Banc's server and the wizard is marked done, so
     * MainActivity opens straight onto the tiles. assistantDuPremierLancement clears the flag
     * again on purpose.
     */
    @Before fun avant() {
        Banc.pointer(ctx)
        affichage().edit().putBoolean("assistant_fait", true).commit()
    }

    /**
     * Holds every controller opened in the test so apres can destroy each one.
     */
    private val ouvertes = mutableListOf<ActivityController<MainActivity>>()
    /**
     * setup() drives create, start and resume and lays out the views, so tile positions are real
     * when a test reads them. The optional intent carries extras such as raccourci.
     */
    private fun ouvrir(i: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, i).setup().also { ouvertes += it }

    // Une activité laissée en vie garde son délégué AppCompat, qu'un changement de mode nuit
    // recréerait dans un test suivant ; le mode revient à celui de réglages neufs. FileProvider
    // garde en cache statique les dossiers de ce test, que le suivant n'a plus.
    @After fun apres() {
        // A controller whose activity was already recreated or finished can throw on these
        // transitions. Failures are ignored so the remaining controllers and teardown steps still
        // run.
        ouvertes.forEach { runCatching { it.pause().stop().destroy() } }
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        AppCompatDelegate.setDefaultNightMode(if (Habillage.nuit()) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO)
    }

    /** Appui (long de `ms`, glissé de dx, dy) sur une vue, comme un doigt. */
    private fun toucher(v: View, dx: Float = 0f, dy: Float = 0f, ms: Long = 0) {
        // All events share one timestamp t. The hold duration comes from advancing the main looper
        // by ms between DOWN and UP, which lets a delayed long-press callback fire, for example ms
        // = 600 in importerConnecterOuvrirEtSections.
        val t = SystemClock.uptimeMillis()
        // The touch lands at (20, 20) in the view's own coordinates. A drag then ends at (20 + dx,
        // 20 + dy).
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20f, 20f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        // A MOVE is only sent when there is an offset, so a plain tap is just DOWN followed by UP.
        if (dx != 0f || dy != 0f) v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 20f + dx, 20f + dy, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 20f + dx, 20f + dy, 0))
    }

    /**
     * Reads the AppCompat alert title view. A missing dialog or title gives an empty string rather
     * than null.
     */
    private fun titre(d: android.app.Dialog?) =
        d?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString().orEmpty()

    /**
     * Returns the newest shown dialog that is still showing and whose title contains t, or null if
     * there is none.
     */
    private fun affichee(t: String) =
        ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && titre(it).contains(t) } as AlertDialog?

    /** La boîte affichée dont le titre contient `t` (attend les appels réseau). */
    private fun boite(t: String): AlertDialog { Banc.attendre { affichee(t) != null }; return affichee(t)!! }

    /**
     * Walks the decor view tree level by level. Each generated element is the list of children of
     * the previous level, and ifEmpty { null } stops the sequence once a level has no children. As
     * a result, the EditTexts come out shallowest first, in child order, which is why champs(d)[0]
     * is the e-mail field and [1] the password.
     */
    private fun champs(d: AlertDialog) = generateSequence(listOf(d.window!!.decorView)) { l ->
        l.flatMap { v -> (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }.ifEmpty { null }
    }.flatten().filterIsInstance<EditText>().toList()

    private fun choisir(d: AlertDialog, libelle: String) {
        // The list labels come from the adapter items' toString(), so matching works on the
        // displayed text.
        val l = (0 until d.listView.adapter.count).map { d.listView.adapter.getItem(it).toString() }
        val i = l.indexOfFirst { it.contains(libelle) }
        // On failure, the message lists every offered label.
        assertTrue("« $libelle » absent de $l", i >= 0)
        // The click is made with a null view. Idling afterwards runs whatever the item handler
        // posted.
        d.listView.performItemClick(null, i, i.toLong()); idle()
    }

    private fun bouton(d: AlertDialog, b: Int) { d.getButton(b).performClick(); idle() }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Checks three things: a tap opens a section without moving anything, a drag swaps two tiles'
     * cases without opening a dialog, and the layout survives a restart.
     */
    @Test fun tuilesOuvrentSeDeplacentEtGardentLeurPlace() {
        val a = ouvrir().get()
        // The home screen has exactly seven tiles, indexed 0 to 6.
        assertEquals(7, a.tuiles.size)
        // Un appui sans glisser ouvre la section et ne déplace rien.
        toucher(a.tuiles[4]!!)
        // The section dialog is closed so it cannot be mistaken for one opened later.
        boite("TV et télécommande").dismiss()
        // cases maps a tile index to its case. Untouched, it is the identity {0=0, …, 6=6}.
        assertEquals((0..6).associateWith { it }, a.cases)
        // Glisser la Télévision (case 0) sur la case 3 : la tuile qui y était prend la case 0.
        val cible = a.caseProche(a.tuiles[3]!!.x, a.tuiles[3]!!.y)
        // The dialog count is recorded so the drag can be shown to open nothing.
        val boites = ShadowDialog.getShownDialogs().size
        // The offset is tile 3's position minus tile 0's, so the finger is released exactly over
        // tile 3.
        toucher(a.tuiles[0]!!, a.tuiles[3]!!.x - a.tuiles[0]!!.x, a.tuiles[3]!!.y - a.tuiles[0]!!.y)
        assertEquals(3, cible)
        // The two tiles swap: tile 0 now holds case 3 and tile 3 holds case 0.
        assertEquals(3, a.cases[0]); assertEquals(0, a.cases[3])
        assertEquals(boites, ShadowDialog.getShownDialogs().size)  // un glissé n'ouvre rien
        // Au redémarrage, chaque tuile retrouve sa case.
        val b = ouvrir().get()
        // A freshly created activity reads back the stored layout.
        assertEquals(a.cases, b.cases)
        // Tile 3 now holds case 0 and is expected at the 8 dp left margin, within half a pixel.
        assertEquals(b.tuiles[3]!!.x, 0f + b.dp(8), 0.5f)
    }

    @Test fun flechesVontDeTuileEnTuileApresUnGlisse() {
        val a = ouvrir().get()
        // La Télévision (case 0) glissée sur la case 3 : Mon cloud y passe… et les flèches suivent.
        toucher(a.tuiles[0]!!, a.tuiles[3]!!.x - a.tuiles[0]!!.x, a.tuiles[3]!!.y - a.tuiles[0]!!.y)
        // Advances the looper one second so delayed work after the drop has run before focus is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(a.tuiles[3]!!.requestFocusFromTouch())
        // Focus follows cases, not tile indexes. Tile 3, now in case 0, has tile 1 (case 1) to its
        // right.
        assertSame(a.tuiles[1], a.tuiles[3]!!.focusSearch(View.FOCUS_RIGHT))
        // Below tile 1 is tile 0, which now holds case 3.
        assertSame(a.tuiles[0], a.tuiles[1]!!.focusSearch(View.FOCUS_DOWN))
        assertSame(a.tuiles[4], a.tuiles[2]!!.focusSearch(View.FOCUS_DOWN))
    }

    /**
     * Both choices run on the same controller, so the second switch starts from the state left by
     * the first.
     */
    @Test fun apparenceDansLesParametres() {
        val c = ouvrir()
        for ((choix, fonce) in listOf("Clair" to false, "Foncé" to true)) {
            c.get().tuiles[5]!!.performClick(); idle()
            choisir(boite("Paramètres"), "Apparence")
            choisir(boite("Apparence"), choix)
            // assertSame checks that the active palette is the exact shared Habillage instance for
            // the chosen theme.
            assertSame(if (fonce) Habillage.NUIT_DOREE else Habillage.CLAIR_NET, Habillage.palette(ctx))
            // The AppCompat default night mode is expected to match the chosen palette.
            assertEquals(if (fonce) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO,
                AppCompatDelegate.getDefaultNightMode())
        }
    }

    /**
     * The web view stays hidden until a link is opened. A page popup loads its navigation into the
     * main view, and Back closes the web view without finishing the activity.
     */
    @Test fun vueWebOuvrePopupsEtSeFermeParRetour() {
        val a = ouvrir().get()
        assertEquals(View.GONE, a.web.visibility)
        // ouvrirLien makes the web view visible and loads the given address into it.
        a.ouvrirLien("https://exemple.test/page")
        assertEquals(View.VISIBLE, a.web.visibility)
        assertEquals("https://exemple.test/page", shadowOf(a.web).lastLoadedUrl)
        // La fenêtre ouverte par la page charge sa navigation dans la vue principale.
        val transport = a.web.WebViewTransport()
        // The message is bound to a handler on the main looper.
        val m = Message.obtain(android.os.Handler(Looper.getMainLooper())).apply { obj = transport }
        // The arguments are isDialog = false and isUserGesture = true. A true return means the app
        // accepted the popup.
        assertTrue(shadowOf(a.web).webChromeClient.onCreateWindow(a.web, false, true, m))
        val fenetre = transport.webView
        // A minimal main-frame GET request with a user gesture and no headers.
        val demande = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://exemple.test/connexion")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // The popup's client claims the navigation, and the address ends up loaded in a.web
        // instead.
        assertTrue(shadowOf(fenetre).webViewClient.shouldOverrideUrlLoading(fenetre, demande))
        assertEquals("https://exemple.test/connexion", shadowOf(a.web).lastLoadedUrl)
        // Back hides the web view, and the activity keeps running.
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.GONE, a.web.visibility)
        assertFalse(a.isFinishing)
    }

    @Test fun parametresOuvrentChaqueEcranEtLaConnexion() {
        val a = ouvrir().get()
        // Each call opens the settings dialog with a real touch on tile 5.
        fun menu(): AlertDialog { toucher(a.tuiles[5]!!); return boite("Paramètres") }
        // Connexion : un champ vide est refusé avant tout appel.
        choisir(menu(), "Se connecter")
        // d is reused for the second login dialog.
        var d = boite("Se connecter")
        // Confirming with both fields empty only shows a toast.
        bouton(d, AlertDialog.BUTTON_POSITIVE)
        assertEquals("Saisis ton e-mail et ton mot de passe", ShadowToast.getTextOfLatestToast())
        choisir(menu(), "Se connecter")
        d = boite("Se connecter")
        // The admin account is used with "secret", which equals Banc.MDP.
        champs(d)[0].setText(Banc.serveur.emailAdmin); champs(d)[1].setText("secret")
        bouton(d, AlertDialog.BUTTON_POSITIVE)
        // The login completes on another thread, so the test waits for the identified state.
        Banc.attendre { Identification.estIdentifie(a) }
        assertTrue(Identification.estAdmin(a))
        // Chaque entrée ouvre l'écran qui porte son nom (admin compris).
        for (e in listOf("Accessibilité", "Lecteur vidéo", "Mon année", "Appareils connectés", "Essai, parrainage",
            "VPN", "Verrouillage", "Listes IPTV", "Codes promo")) { choisir(menu(), e); boite(e).dismiss() }
        // With no downloads, this entry shows a toast instead of a dialog.
        choisir(menu(), "Téléchargés hors ligne")
        assertEquals("Aucun film téléchargé", ShadowToast.getTextOfLatestToast())
        choisir(menu(), "Se déconnecter")
        // Logout is asynchronous. Its toast marks the end.
        Banc.attendre { ShadowToast.getTextOfLatestToast() == "Déconnecté" }
        assertFalse(Identification.estIdentifie(a))
    }

    @Test fun assistantDuPremierLancement() {
        // The wizard is switched back on, and the starting theme is dark, so choosing Clair has to
        // change the night mode.
        affichage().edit().putBoolean("assistant_fait", false).putString("theme", "fonce").commit()
        val c = ouvrir(); val a = c.get()
        // Accessibilité depuis l'étape 1 y ramène.
        bouton(boite("1/3"), AlertDialog.BUTTON_NEUTRAL)
        // Leaving Accessibility with its negative button returns to step 1.
        bouton(boite("Accessibilité"), AlertDialog.BUTTON_NEGATIVE)
        // Le thème clair s'applique : l'accueil est recréé en clair et l'assistant y reprend.
        choisir(boite("1/3"), "Clair")
        // Choosing Clair sets the light mode.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        // The controller now holds a new activity instance, because the theme change recreated the
        // home screen.
        assertTrue(c.get() !== a)
        // The first tile's background is white in the light theme.
        assertEquals(Color.WHITE, (c.get().tuiles[0]!!.background as GradientDrawable).color!!.defaultColor)
        // Choosing Clair again on the recreated step 1 moves the wizard on to step 2.
        choisir(boite("1/3"), "Clair")
        // Le choix IPTV ouvre la Télévision et clôt l'assistant.
        choisir(boite("2/3"), "abonnement IPTV")
        // Picking IPTV at step 2 ends the wizard.
        assertFalse(Assistant.aFaire(a))
        // The Television dialog is open after that choice.
        boite("📺  Télévision")
        // « Plus tard » mène au bout de l'assistant.
        affichage().edit().putBoolean("assistant_fait", false).commit()
        // The flag was reset, so this new activity starts the wizard again.
        ouvrir()
        // The negative button on step 1 skips ahead to step 2.
        bouton(boite("1/3"), AlertDialog.BUTTON_NEGATIVE)
        choisir(boite("2/3"), "Plus tard")
        // The negative button on step 3 leads to the final dialog.
        bouton(boite("3/3"), AlertDialog.BUTTON_NEGATIVE)
        boite("C'est prêt")
        assertFalse(Assistant.aFaire(a))
        // After completion, opening another home screen shows no new dialog.
        val n = ShadowDialog.getShownDialogs().size
        ouvrir(); idle()
        assertEquals(n, ShadowDialog.getShownDialogs().size)
    }

    @Test fun contrasteGrandTexteEtAnimationsApresRecreation() {
        // Starting from the light theme means the switch to Contraste visibly changes the night
        // mode.
        affichage().edit().putString("theme", "clair").commit()
        val a = ouvrir().get()
        toucher(a.tuiles[5]!!)
        choisir(boite("Paramètres"), "Accessibilité")
        choisir(boite("Accessibilité"), "Contraste")
        // Text size and reduced animations are written to preferences directly and only take
        // effect on the next create.
        affichage().edit().putInt("taille_texte", 150).putBoolean("animations_reduites", true).commit()
        val b = ouvrir().get()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // The tiles use the contrast palette's surface2 color.
        assertEquals(Habillage.CONTRASTE.surface2, ((b.tuiles[0]!!.background) as GradientDrawable).color!!.defaultColor)
        // A taille_texte of 150 becomes a font scale of 1.5.
        assertEquals(1.5f, b.resources.configuration.fontScale, 0.01f)
        // Reduced animations hide the EffetFetes overlay.
        assertEquals(View.GONE, effet(b).visibility)
        // Les boîtes suivent le thème : texte clair sur fond foncé.
        toucher(b.tuiles[5]!!)
        val d = boite("Paramètres")
        // The primary text color is resolved from the dialog's themed context.
        val ta = d.context.obtainStyledAttributes(intArrayOf(android.R.attr.textColorPrimary))
        // A luminance above 0.5 means light text. The TypedArray is released after use.
        assertTrue(Color.luminance(ta.getColor(0, Color.BLACK)) > 0.5f); ta.recycle()
        d.dismiss()
        // Le cadre de focus paraît à la navigation au clavier.
        assertTrue(b.tuiles[2]!!.requestFocusFromTouch())
        // Keyboard focus gives the tile a foreground frame.
        assertNotNull(b.tuiles[2]!!.foreground)
    }

    /**
     * Finds the EffetFetes overlay among the direct children of R.id.main. single() fails if there
     * are none or several.
     */
    private fun effet(a: MainActivity) = a.findViewById<FrameLayout>(R.id.main)!!.let { r -> (0 until r.childCount).map(r::getChildAt) }
        .filterIsInstance<EffetFetes>().single()

    @Test fun effetsDeFetesEnDecembreSaufSiCoupes() {
        // The expected visibility is derived from the current month, so the test holds at any time
        // of year.
        val decembre = Calendar.getInstance().get(Calendar.MONTH) == Calendar.DECEMBER
        val e = effet(ouvrir().get())
        assertEquals(if (decembre) View.VISIBLE else View.GONE, e.visibility)
        // Snow and garland are both enabled whether or not the overlay is visible.
        assertTrue(e.neige && e.guirlande)
        // Turning effets_saison off hides the overlay even in December.
        affichage().edit().putBoolean("effets_saison", false).commit()
        assertEquals(View.GONE, effet(ouvrir().get()).visibility)
    }

    /** Remet à zéro l'état statique du verrou (l'objet survit d'un test à l'autre). */
    private fun verrouNeuf() {
        // Resets VerrouPartout's four static fields by reflection. Each value must match its field
        // type: 0L for the Long sortie, 0 for the Int visibles, and false for the two booleans.
        // Otherwise set throws.
        listOf("visibles", "sortie", "installe", "requis").forEach { n ->
            VerrouPartout::class.java.getDeclaredField(n).apply { isAccessible = true }
                .set(null, if (n == "sortie") 0L else if (n == "visibles") 0 else false)
        }
        // The lock is installed again on the application after the reset.
        VerrouPartout.installer(RuntimeEnvironment.getApplication())
    }

    @Test fun verrouApresLeDelaiEtCodePin() {
        // The test connects first, then enables the lock with PIN 4321.
        Banc.connecter(ctx)
        Identification.reglerVerrou(ctx, true); Identification.reglerPin(ctx, "4321")
        verrouNeuf()
        val c = ouvrir()
        // 59,999 s masquée : pas de verrou ; 60 s : verrou.
        c.pause().stop(); ShadowSystemClock.advanceBy(Duration.ofMillis(59_999)); c.restart().resume()
        // Hidden for 59,999 ms is below the threshold, so no lock.
        assertFalse(VerrouPartout.requis)
        c.pause().stop(); ShadowSystemClock.advanceBy(Duration.ofMillis(60_000)); c.restart().resume()
        // Exactly 60,000 ms reaches the threshold, so the limit is inclusive.
        assertTrue(VerrouPartout.requis)
        // Une autre activité reçoit le voile global.
        val autre = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        assertNotNull(autre.window.decorView.findViewWithTag<View>("verrou_partout"))
        // The extra activity is closed again before the PIN dialog is looked up.
        autre.finish()
        val d = boite("verrouillée")
        // The lock dialog has exactly one field.
        val champ = champs(d).single()
        champ.setText("0000"); bouton(d, AlertDialog.BUTTON_POSITIVE)
        // A wrong code sets an error on the field, and the dialog stays open.
        assertEquals("Code incorrect", champ.error); assertTrue(d.isShowing)
        champ.setText("4321"); bouton(d, AlertDialog.BUTTON_POSITIVE)
        // The right code closes the dialog and clears requis.
        assertFalse(d.isShowing); assertFalse(VerrouPartout.requis)
    }

    @Test fun raccourciIptvOuvreLaTelevision() {
        // The raccourci extra "iptv" opens the Television section directly.
        ouvrir(Intent(ctx, MainActivity::class.java).putExtra("raccourci", "iptv"))
        boite("📺  Télévision")
    }

    /**
     * One key string is used as both the private key and the peer's public key in wg.
     */
    private val cle = "yAnz5TF+lXXJte14tji3zlMNq+hd2rYUIgJBgB3fBmk="
    /**
     * A WireGuard profile with both [Interface] and [Peer] sections and a loopback endpoint.
     */
    private val wg = "[Interface]\nPrivateKey = $cle\nAddress = 10.9.0.2/32\n\n[Peer]\nPublicKey = $cle\nEndpoint = 127.0.0.1:51820\nAllowedIPs = 0.0.0.0/0\n"
    /**
     * Writes the text to a file in the cache directory and returns a file: Uri for it.
     */
    private fun fichier(nom: String, texte: String) = Uri.fromFile(File(ctx.cacheDir, nom).apply { writeText(texte) })

    /**
     * typeDe takes the content and, optionally, a file name.
     */
    @Test fun typeDuFichierVpn() {
        // Content with both section headers is recognised regardless of letter case or file name.
        assertEquals("wireguard", Vpn.typeDe(wg))
        assertEquals("wireguard", Vpn.typeDe("[interface]\n[peer]\n", "x.txt"))
        assertNull(Vpn.typeDe("[Interface]\nPrivateKey = a\n"))            // sans [Peer], le contenu ne suffit pas
        // A .conf name plus a PrivateKey line is enough, and the extension matches in any case.
        assertEquals("wireguard", Vpn.typeDe("PrivateKey = a", "a.CONF"))
        assertNull(Vpn.typeDe("Address = 1", "a.conf"))                   // .conf sans clé
        // OpenVPN is recognised from directive lines such as client or dev tun, even with leading
        // spaces before remote.
        assertEquals("openvpn", Vpn.typeDe("client\ndev tun\n", "a.txt"))
        assertEquals("openvpn", Vpn.typeDe("  remote vpn.exemple 1194"))
        // A .ovpn name is enough even when the content is empty. Text matching neither type gives
        // null.
        assertEquals("openvpn", Vpn.typeDe("", "bureau.ovpn"))
        assertNull(Vpn.typeDe("bonjour", "notes.txt"))
    }

    @Test fun importerConnecterOuvrirEtSections() {
        val a = ouvrir().get()
        // Each call opens Paramètres, then VPN, and returns the VPN dialog.
        fun menu(): AlertDialog { a.tuiles[5]!!.performClick(); idle(); choisir(boite("Paramètres"), "VPN"); return boite("🛡  VPN") }
        // Import : un .conf WireGuard, un .ovpn, un fichier d'aucun des deux (refusé), un WireGuard illisible.
        choisir(menu(), "Importer")
        // Importing starts a file picker for a result, which the test then answers.
        val choix = shadowOf(a).nextStartedActivityForResult
        val uris = listOf(fichier("maison.conf", wg), fichier("bureau.ovpn", "client\nremote vpn.exemple 1194\n"),
            fichier("notes.txt", "bonjour"), fichier("casse.conf", "[Interface]\nPrivateKey = abc\n[Peer]\n"))
        // Several files are returned through ClipData: the first as a raw uri with an empty label,
        // the rest as added items.
        val rep = Intent().apply { clipData = ClipData.newRawUri("", uris[0]).also { c -> uris.drop(1).forEach { c.addItem(ClipData.Item(it)) } } }
        shadowOf(a).receiveResult(choix.intent, Activity.RESULT_OK, rep); idle()
        // An unrecognised file is refused by name with a toast.
        assertTrue(ShadowToast.showedToast("« notes.txt » n'est ni un profil WireGuard ni un profil OpenVPN"))
        // Profiles take their file name without the extension and keep the import order. casse is
        // accepted at import even though it cannot be used.
        assertEquals(listOf("maison" to "wireguard", "bureau" to "openvpn", "casse" to "wireguard"), Vpn.profils(a).map { it.nom to it.type })
        // Connexion : l'autorisation VPN est demandée d'abord.
        ShadowVpnService.setPrepareResult(Intent("android.net.VpnService"))
        choisir(boite("🛡  VPN"), "maison"); choisir(boite("maison"), "Connecter")
        val demande = shadowOf(a).nextStartedActivityForResult
        // From here on, prepare returns null, as if permission were already granted.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(a).receiveResult(demande.intent, Activity.RESULT_OK, null)
        Banc.attendre { ShadowToast.showedToast("VPN connecté") }
        val maison = Vpn.profils(a)[0]
        // The backend's recorded state for the tunnel named homelab is UP.
        assertTrue(Vpn.connecte(maison)); assertEquals(Tunnel.State.UP, GoBackend.etats["homelab"])
        choisir(menu(), "maison"); choisir(boite("maison"), "Déconnecter")
        Banc.attendre { ShadowToast.showedToast("VPN déconnecté") }
        assertFalse(Vpn.connecte(maison)); assertEquals(Tunnel.State.DOWN, GoBackend.etats["homelab"])
        // Un fichier WireGuard illisible le dit.
        choisir(menu(), "casse"); choisir(boite("casse"), "Connecter")
        // The unreadable profile only fails when connecting, and the toast says so.
        Banc.attendre { ShadowToast.getTextOfLatestToast()?.startsWith("Fichier WireGuard invalide") == true }
        // L'appli officielle reçoit le fichier par le FileProvider.
        shadowOf(a.packageManager).installPackage(PackageInfo().apply { packageName = "com.wireguard.android" })
        choisir(menu(), "maison"); choisir(boite("maison"), "appli officielle")
        val vue = shadowOf(a).nextStartedActivity
        assertEquals("com.wireguard.android", vue.`package`)
        // The file reaches the official app through the FileProvider authority ending in
        // ".fichiers".
        assertEquals("${a.packageName}.fichiers", vue.data!!.authority)
        // Appui long sur la Télévision : elle ne passe plus par le VPN, puis de nouveau.
        val tele = a.tuiles[0]!!
        // A 600 ms hold opens the tile's long-press menu.
        toucher(tele, ms = 600)
        // Choosing the "oui" entry switches the Television off the VPN.
        choisir(boite("Télévision"), "Passer par le VPN : oui")
        assertFalse(Vpn.sectionAvecVpn(a, "tele"))
        assertEquals(0, a.cases[0])                                       // l'appui long ne déplace pas
        // In Sections, the first item switches the Television back on.
        choisir(menu(), "Sections"); boite("Sections").listView.performItemClick(null, 0, 0); idle()
        assertTrue(Vpn.sectionAvecVpn(a, "tele"))
        // Ouvrir la Télévision connecte d'abord le profil automatique.
        boite("Sections").dismiss()
        // Opening the Television first connects the automatic profile, then shows the section.
        tele.performClick()
        Banc.attendre { Vpn.connecte(maison) }
        boite("📺  Télévision")
        // Disconnects with an empty callback before the test ends.
        Vpn.deconnecter(a) {}
    }

    @Test fun leProfilAutomatiqueChoisiEstCeluiQuiSeConnecte() {
        // Two profiles are saved from the same WireGuard text, named maison and bureau.
        val (maison, bureau) = listOf("maison", "bureau").map { Vpn.nouveau(wg, it)!!.also { p -> Vpn.enregistrer(ctx, p) } }
        ShadowVpnService.setPrepareResult(null)                          // autorisation VPN déjà donnée
        val a = ouvrir().get()
        a.tuiles[5]!!.performClick(); idle()
        choisir(boite("Paramètres"), "VPN"); choisir(boite("🛡  VPN"), "bureau")
        // bureau is made the automatic profile, so the Television must connect bureau, not maison.
        choisir(boite("bureau"), "Profil automatique")
        a.tuiles[0]!!.performClick()
        Banc.attendre { Vpn.connecte(bureau) }
        assertFalse(Vpn.connecte(maison))
        Vpn.deconnecter(a) {}
    }
}
