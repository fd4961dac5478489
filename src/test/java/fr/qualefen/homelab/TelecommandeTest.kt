package fr.qualefen.homelab

import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.media.AudioManager
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Télécommande et appairage : l'application d'un côté, l'autre appareil par appels directs au serveur. */
@RunWith(RobolectricTestRunner::class)
class TelecommandeTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    @Volatile private var fini = false

    @Before fun avant() {
        dureeAttenteEcran = 1_000
        // Tele est un objet : son état survit d'un test à l'autre, et il ne s'installe qu'une fois.
        Tele.visibles = 0; Tele.courante = null; Tele.ecoute = false; LecteurVideo.reprise = 0
        champ("dernierContact").setLong(null, 0L)
        (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        val rappels = champ("mActivityLifecycleCallbacks", Application::class.java).get(app) as List<*>
        if (rappels.none { it!!.javaClass.name.startsWith(Tele::class.java.name) }) {
            champ("installe").setBoolean(null, false); Tele.installer(app)
        }
    }

    @After fun apres() {
        // Rien ne doit survivre au test : boucle d'écoute, télécommande ouverte, TV simulées.
        fini = true; Tele.ecoute = false; champ("filEcoute").let { it.setInt(null, it.getInt(null) + 1) }
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }; shadowOf(Looper.getMainLooper()).idle()
        dureeCodeAppairage = 600_000; dureeAttenteEcran = 5_000
    }

    private fun j(vararg p: Pair<String, Any>) = JSONObject(mapOf(*p))
    private fun champ(nom: String, c: Class<*> = Tele::class.java) = c.getDeclaredField(nom).apply { isAccessible = true }

    private fun poste(route: String, corps: JSONObject, jeton: String?): JSONObject? {
        val cx = URL(Banc.serveur.api + "/" + route).openConnection() as HttpURLConnection
        cx.requestMethod = "POST"; cx.doOutput = true
        if (jeton != null) cx.setRequestProperty("Authorization", "Bearer $jeton")
        cx.outputStream.use { it.write(corps.toString().toByteArray()) }
        val flux = if (cx.responseCode < 400) cx.inputStream else cx.errorStream
        return flux?.bufferedReader()?.readText()?.let { JSONObject(it) }
    }

    private fun autre(mail: String, id: String, nom: String, type: String) =
        Banc.serveur.nouveauJeton(Banc.serveur.compte(mail, "secret"), id, nom, type)

    private fun ids(jeton: String, cle: String) = poste("plus/ecrans", j(), jeton)!!.getJSONArray(cle).let { l ->
        (0 until l.length()).map { l.getJSONObject(it).getString("id") } }

    private fun commande(jeton: String, cible: String, c: JSONObject) =
        poste("plus/commande", j("cible" to cible, "commande" to c), jeton)

    /** Une TV simulée qui écoute et garde ce qu'elle reçoit. */
    private fun tv(mail: String, id: String, nom: String): MutableList<JSONObject> {
        val jeton = autre(mail, id, nom, "tv")
        val recu = Collections.synchronizedList(mutableListOf<JSONObject>())
        Thread {
            while (!fini) {
                val l = poste("plus/ecran/attente", j("install_id" to id, "nom" to nom, "attendre" to true), jeton)!!.getJSONArray("commandes")
                for (i in 0 until l.length()) recu.add(l.getJSONObject(i))
            }
        }.apply { isDaemon = true }.start()
        Banc.attendre { id in ids(jeton, "ecrans") }
        return recu
    }

    private fun accueil() = Robolectric.buildActivity(MainActivity::class.java).setup()
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun derniere() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun bouton(b: Int) = derniere().getButton(b).performClick()
    private fun voir(debut: String) = Banc.attendre { textes(derniere()).any { it.startsWith(debut) } }
    private fun textes(d: AlertDialog) = trouver(d, TextView::class.java).map { it.text.toString() }
    private fun <T : View> trouver(d: AlertDialog, c: Class<T>): List<T> {
        val l = ArrayList<T>()
        fun par(v: View) { if (c.isInstance(v)) l.add(c.cast(v)); if (v is ViewGroup) (0 until v.childCount).forEach { par(v.getChildAt(it)) } }
        par(d.window!!.decorView); return l
    }
    private fun touche(d: AlertDialog, desc: String) = trouver(d, TextView::class.java).single { it.contentDescription == desc }.performClick()
    private fun choisir(d: AlertDialog, i: Int) = d.listView.performItemClick(d.listView.adapter.getView(i, null, d.listView), i, 0)
    private fun elements(d: AlertDialog) = (0 until d.listView.adapter.count).map { d.listView.adapter.getItem(it).toString() }
    private fun volume() = (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).getStreamVolume(AudioManager.STREAM_MUSIC)
    private fun enTv(nom: String) = app.getSharedPreferences("affichage", Context.MODE_PRIVATE).edit()
        .putString("appareil", "tv").putString("nom_ecran", nom).commit()

    @Test fun laTvExecuteCeQueLeTelephoneEnvoie() {
        val mail = "tv1@hubmedia.test"
        enTv("Salon"); Banc.connecter(app, mail)
        val c = accueil()
        val moi = Identification.idAppareil(app)
        val tel = autre(mail, "tel1", "Téléphone", "telephone")
        Banc.attendre { moi in ids(tel, "ecrans") }
        // Robolectric ne suit pas le focus de la fenêtre : on le lui dit.
        val saisie = EditText(c.get()); c.get().addContentView(saisie, ViewGroup.LayoutParams(-1, -2)); shadowOf(c.get()).setCurrentFocus(saisie)
        for (d in listOf(1, -1, -1)) commande(tel, moi, j("t" to "volume", "d" to d))
        commande(tel, moi, j("t" to "texte", "v" to "bonjour")); commande(tel, moi, j("t" to "accueil"))
        commande(tel, moi, j("t" to "lire", "url" to "http://video.test/film.mp4", "titre" to "Film", "pos" to 42_000))
        Banc.attendre { LecteurVideo.reprise == 42_000L }
        assertEquals("bonjour", saisie.text.toString())
        // d > 0 monte, d < 0 baisse
        assertEquals(4, volume())
        assertTrue(ShadowToast.showedToast("🎮 Télécommande du téléphone connectée"))
        // La plus récente d'abord.
        assertEquals(LecteurVideo::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals("http://video.test/film.mp4" to moi, LecteurVideo.liste.single().url to Banc.serveur.compte(mail, "secret").donnees["lecteur"])
    }

    @Test fun lesTouchesEtUneBoucleArreteeQuiIgnoreLesRetards() {
        val touche = Tele::class.java.getDeclaredMethod("touche", String::class.java).apply { isAccessible = true }
        mapOf("haut" to KeyEvent.KEYCODE_DPAD_UP, "ok" to KeyEvent.KEYCODE_DPAD_CENTER,
            "chmoins" to KeyEvent.KEYCODE_CHANNEL_DOWN, "bizarre" to -1)
            .forEach { (nom, code) -> assertEquals(nom, code, touche.invoke(Tele, nom)) }

        dureeAttenteEcran = 5_000
        val mail = "tv2@hubmedia.test"
        enTv("Chambre"); Banc.connecter(app, mail)
        val c = accueil()
        val moi = Identification.idAppareil(app)
        val tel = autre(mail, "tel2", "Téléphone", "telephone")
        Banc.attendre { moi in ids(tel, "ecrans") }
        // Plus d'activité visible : l'écoute s'arrête ; l'attente en cours reçoit la commande, qui est jetée.
        c.pause().stop()
        commande(tel, moi, j("t" to "volume", "d" to 1))
        Banc.attendre { moi in ids(tel, "hors_ligne") }
        assertEquals(5, volume())
        assertEquals(0, Identification.appelDirect(app, "plus/ecran/attente", j("install_id" to moi)).second!!.getJSONArray("commandes").length())
    }

    @Test fun leTelephoneChoisitLaTvEtLaPilote() {
        val mail = "tel3@hubmedia.test"
        Banc.connecter(app, mail)
        val a = accueil().get()
        a.tuiles[4]!!.performClick()
        choisir(derniere(), 0)
        voir("📺  Aucune TV sur ce compte")
        // Une TV connectée au compte, sans HubMédia ouvert.
        autre(mail, "tv-salon", "Salon", "tv")
        bouton(DialogInterface.BUTTON_NEUTRAL)
        voir("« Salon » est connectée à ton compte")
        val recu = tv(mail, "tv-salon", "Salon")
        bouton(DialogInterface.BUTTON_POSITIVE)
        voir("🎮  Télécommande")
        val pave = derniere()
        Banc.attendre { "📺 Salon · ● connectée" in textes(pave) }
        for (d in listOf("Valider", "Retour", "Menu")) touche(pave, d)
        Banc.attendre { recu.size >= 4 }
        assertEquals(listOf("ping", "ok", "retour", "menu"), recu.map { it.optString("k", it.optString("t")) })
    }

    @Test fun plusieursTvChangerDeTvEtEnvoyerUneVideo() {
        val mail = "tel4@hubmedia.test"
        Banc.connecter(app, mail)
        val a = accueil().get()
        val salon = tv(mail, "tv-a", "Salon")
        Tele.envoyerVideo(a, Chaine("Film", "Films", "http://video.test/f.mp4"), 5_000)
        Banc.attendre { salon.any { it.optString("url") == "http://video.test/f.mp4" && it.optLong("pos") == 5_000L } }
        voir("🎮  Télécommande")
        val pave = derniere()
        val chambre = tv(mail, "tv-b", "Chambre")
        app.getSharedPreferences("affichage", Context.MODE_PRIVATE).edit().putString("tv_choisie", "tv-b").commit()
        pave.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        Banc.attendre { derniere() !== pave }
        // La dernière TV choisie vient en tête.
        assertEquals(listOf("📺  Chambre", "📺  Salon"), elements(derniere()))
        choisir(derniere(), 0)
        assertTrue(pave.isShowing)
        touche(pave, "Valider")
        Banc.attendre { chambre.any { it.optString("k") == "ok" } }
        assertFalse(salon.any { it.optString("k") == "ok" })
    }

    @Test fun laTvSeConnecteParCodeOuVoitLExpiration() {
        enTv("Séjour"); Banc.pointer(app)
        val a = accueil().get()
        var connecte = false
        Tele.appairerEcran(a) { connecte = true }
        val dlg = derniere()
        var code = ""
        Banc.attendre { code = textes(dlg).firstOrNull { it.matches(Regex("[0-9]{6}")) }.orEmpty(); code != "" }
        assertTrue(trouver(dlg, ImageView::class.java).any { it.drawable != null })
        val tel = autre("tel5@hubmedia.test", "tel5", "Téléphone", "telephone")
        assertEquals("Séjour", poste("plus/appairage/valider", j("code" to code, "verifier" to true), tel)!!.getString("nom"))
        poste("plus/appairage/valider", j("code" to code), tel)
        Banc.attendre { connecte }
        assertEquals("tel5@hubmedia.test", Identification.email(app))

        dureeCodeAppairage = 300
        Tele.appairerEcran(a) {}
        voir("Expiré")
    }

    @Test fun leTelephoneValideLeCodeDeLaTv() {
        Banc.pointer(app)
        val a = accueil().get()
        Tele.validerAppairage(a)
        assertEquals("Connecte-toi d'abord à ton compte sur ce téléphone", toast())
        Banc.connecter(app, "tel6@hubmedia.test")
        Tele.validerAppairage(a, "1234567")
        Banc.attendre { toast() == "Code inconnu ou expiré" }
        val code = poste("plus/appairage/nouveau", j("nom" to "TV du salon"), null)!!.getString("code")
        Tele.validerAppairage(a)
        val saisie = derniere()
        trouver(saisie, EditText::class.java).single().setText(code)
        saisie.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        voir("📺  Connecter « TV du salon » ?")
        bouton(DialogInterface.BUTTON_POSITIVE)
        Banc.attendre { toast() == "✅ TV connectée" }
        val r = poste("plus/appairage/etat", j("code" to code), null)!!
        assertEquals("ok" to "tel6@hubmedia.test", r.getString("etat") to r.getString("email"))
    }

    @Test fun leMenuBasculePilotableEtMontreLesVerrous() {
        val mail = "menu@hubmedia.test"
        Banc.serveur.compte(mail, "secret").bloquees.apply { clear(); add("tele.connecter") }
        Banc.connecter(app, mail)
        val a = accueil().get()
        a.tuiles[4]!!.performClick()
        assertEquals(listOf("🎮  Télécommande", "🔒  Connecter une TV (code ou QR)", "⬜  Cet appareil peut être piloté : non"),
            elements(derniere()).take(3))
        choisir(derniere(), 1)
        assertTrue("« Connecter une TV (code ou QR) » n'est pas inclus dans ton offre." in textes(derniere()))
        // Pilotable : l'écoute commence tout de suite, et s'arrête de même.
        val tel = autre(mail, "tel7", "Téléphone", "telephone")
        a.tuiles[4]!!.performClick(); choisir(derniere(), 2)
        Banc.attendre { Identification.idAppareil(app) in ids(tel, "ecrans") }
        a.tuiles[4]!!.performClick()
        assertEquals("✅  Cet appareil peut être piloté : oui", elements(derniere())[2])
        choisir(derniere(), 2)
        assertFalse(Tele.ecoute)
        assertEquals("Désactivé", toast())
    }
}
