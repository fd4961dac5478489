package fr.qualefen.homelab

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Le démarrage de l'application dans son hôte (Robolectric), lancé par la commande du README :
 * le serveur de remplacement, MainActivity, les textes affichés, puis target/ecran.png.
 * Son nom ne suit pas les motifs de surefire : `mvn test` ne le lance pas.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
class Demarrage {
    @Test
    fun demarrer() {
        val app = RuntimeEnvironment.getApplication()
        Banc.pointer(app)
        Banc.serveur.ajouterMatch(90, "PSG", "OM", "Ligue 1", "Canal+")
        Banc.serveur.ajouterMatch(26 * 60, "Lyon", "Lens", "Ligue 1", "beIN Sports 1", "DAZN")
        println("Serveur de remplacement : ${Banc.serveur.api}")
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // laisse aux fils de l'application le temps de répondre
        repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }

        // toutes les fenêtres : l'activité, puis ce qui s'ouvre par-dessus (dialogues)
        val wmg = WindowManagerGlobal.getInstance()
        val fond = a.window.decorView
        val fenetres = wmg.viewRootNames.mapNotNull { wmg.getRootView(it) }.filter { it.isShown }
            .sortedBy { it !== fond }
        for (f in fenetres) {
            println(if (f === fond) "— l'activité" else "— par-dessus")
            textes(f).forEach { println("  " + it.replace('\n', ' ')) }
        }

        val image = Bitmap.createBitmap(fond.width, fond.height, Bitmap.Config.ARGB_8888)
        val toile = Canvas(image)
        fond.draw(toile)
        for (f in fenetres) if (f !== fond && f.width > 0 && f.height > 0) {
            toile.save()
            toile.translate((fond.width - f.width) / 2f, (fond.height - f.height) / 2f)
            f.draw(toile)
            toile.restore()
        }
        val png = File("target/ecran.png")
        png.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Écran : ${png.absolutePath} (${image.width}×${image.height})")
    }

    private fun textes(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        v is ViewGroup -> (0 until v.childCount).flatMap { textes(v.getChildAt(it)) }
        else -> emptyList()
    }
}
