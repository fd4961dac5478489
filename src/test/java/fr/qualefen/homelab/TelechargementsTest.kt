package fr.qualefen.homelab

import android.app.Application
import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ServerSocket
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Téléchargements faits par le serveur, avec une adresse que le serveur de remplacement sert lui-même. */
@RunWith(RobolectricTestRunner::class)
class TelechargementsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val contenu = ByteArray(3000) { (it % 251).toByte() }

    /** Un fichier de Mon espace du compte, partagé : son lien public. */
    private fun lienPartage(mail: String): String {
        File(Banc.serveur.espaceDe(Banc.serveur.compte(mail, "secret")), "source.mp4").writeBytes(contenu)
        return Identification.appelDirect(app, "plus/partage/creer", JSONObject().put("chemin", "source.mp4"))
            .second!!.getString("lien")
    }

    private fun derniere() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun puce(v: View, texte: String): TextView? = when {
        v is TextView && v.text.toString() == texte -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { puce(v.getChildAt(it), texte) }
        else -> null
    }
    private fun puce(texte: String) = puce(derniere().window!!.decorView, texte)!!
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test fun leChoixMisDansMonEspaceDevientLeDefaut() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Banc.pointer(app)
        VideosYoutube.telecharger(a, VideoYt("v1", "http://video.test/v1"))
        assertEquals("Connecte-toi d'abord", toast())
        Banc.connecter(app, "dl1@hubmedia.test")
        val lien = lienPartage("dl1@hubmedia.test")
        VideosYoutube.telecharger(a, VideoYt("v1", lien))
        assertEquals(Color.WHITE, puce("📱  Mon téléphone").currentTextColor)
        puce("☁️  Mon espace").performClick()
        derniere().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Banc.attendre { toast() == "C'est parti ! La vidéo ira dans Mon espace." }
        val recu = File(Banc.serveur.espaceDe(Banc.serveur.compte("dl1@hubmedia.test", "secret")), lien.substringAfterLast('/'))
        Banc.attendre { recu.isFile && recu.length() == contenu.size.toLong() }
        assertArrayEquals(contenu, recu.readBytes())
        VideosYoutube.telecharger(a, VideoYt("v1", lien))
        assertEquals(Color.WHITE, puce("☁️  Mon espace").currentTextColor)
    }

    @Test fun uneAdresseInjoignableFinitEnErreur() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Banc.connecter(app, "dl2@hubmedia.test")
        val ferme = ServerSocket(0).use { it.localPort }
        val url = Banc.serveur.adresse.substringBeforeLast(':') + ":$ferme/video.mp4"
        var code = 0
        Telechargements.ajouter(a, url, "audio", "youtube", "espace") { c, _ -> code = c; Telechargements.suivre(a) }
        Banc.attendre { toast()?.startsWith("Téléchargement impossible") == true }
        assertEquals(200, code)
    }

    @Test fun versLeTelephoneParLeGestionnaireDeTelechargements() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Banc.connecter(app, "dl3@hubmedia.test")
        val lien = lienPartage("dl3@hubmedia.test")
        Telechargements.ajouter(a, lien, "video", "youtube", "telephone") { _, _ -> Telechargements.suivre(a) }
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        Banc.attendre { dm.requestCount == 1 }
        val req = shadowOf(dm.getRequest(0))
        // Ce que ferait le gestionnaire d'Android : il ramène le fichier, puis l'annonce.
        val fichier = File(req.destination.path!!)
        assertEquals("Telechargements", fichier.parentFile!!.name)
        fichier.writeBytes(URL(req.uri.toString()).readBytes())
        val cr = shadowOf(app.contentResolver)
        val copie = ByteArrayOutputStream()
        cr.registerOutputStream(MediaStore.Downloads.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build(), copie)
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        Banc.attendre { !fichier.exists() }
        assertArrayEquals(contenu, copie.toByteArray())
        assertEquals(fichier.name, cr.insertStatements.single().contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        // Déjà fait, ou inconnu : rien de plus.
        Telechargements.finEnregistrement(app, 0L); Telechargements.finEnregistrement(app, 42L)
        assertEquals(1, cr.insertStatements.size)
    }

    @Test fun lesErreursDAjouter() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Banc.connecter(app, "dl4@hubmedia.test")
        fun essai(url: String, attendu: String) {
            VideosYoutube.telecharger(a, VideoYt("v4", url))
            derniere().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            Banc.attendre { toast() == attendu }
        }
        val jeton = app.getSharedPreferences("compte", 0).getString("jeton", null)!!
        Banc.serveur.retirerJeton(jeton)
        essai("http://video.test/v4", "Session expirée : reconnecte-toi.")
        val ferme = ServerSocket(0).use { it.localPort }
        app.getSharedPreferences("compte", 0).edit().putString("serveur", Banc.serveur.adresse.substringBeforeLast(':') + ":$ferme/api").commit()
        essai("http://video.test/v4", "Serveur injoignable, vérifie ta connexion.")
    }
}
