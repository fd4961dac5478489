package fr.qualefen.homelab

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.MediaController
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity

/**
 * Lecteur intégré, plein écran : lit `liste[position]` à partir de `reprise` (ms). Les touches
 * chaîne +/- passent à l'entrée suivante ou précédente de la liste.
 */
class LecteurVideo : AppCompatActivity() {
    companion object {
        var liste: List<Chaine> = emptyList()
        var position: Int = 0
        var reprise: Long = 0L
    }

    private val principal = Handler(Looper.getMainLooper())
    lateinit var video: VideoView
        private set
    private lateinit var titre: TextView
    private var secondes = 0

    /** Chaque seconde de lecture compte dans les stats ; toutes les 10 s, la position est gardée. */
    private val tic = object : Runnable {
        override fun run() {
            if (video.isPlaying) {
                Stats.compter(courante())
                if (++secondes % 10 == 0) memoriser()
            }
            principal.postDelayed(this, 1000)
        }
    }

    private fun courante(): Chaine? = liste.getOrNull(position)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        supportActionBar?.hide()
        // Reprise demandée par le widget : la vidéo vient des extras.
        intent.getStringExtra("url")?.let { url ->
            liste = listOf(Chaine(intent.getStringExtra("titre") ?: "", "", url, sorte = intent.getStringExtra("sorte") ?: "film"))
            position = 0
            reprise = Iptv.position(this, url)?.first ?: 0L
        }
        video = VideoView(this)
        titre = TextView(this).apply {
            setTextColor(Color.WHITE); textSize = 16f; setShadowLayer(4f, 0f, 0f, Color.BLACK)
            setPadding(24, 24, 24, 24)
        }
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(video, FrameLayout.LayoutParams(-1, -1, Gravity.CENTER))
            addView(titre, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.START))
        })
        video.setMediaController(MediaController(this).apply { setAnchorView(video) })
        video.setOnErrorListener { _, _, _ ->
            Toast.makeText(this, "Lecture impossible : ${courante()?.nom ?: ""}", Toast.LENGTH_LONG).show(); true
        }
        if (courante() == null) { finish(); return }
        jouer()
    }

    private fun jouer() {
        val ch = courante() ?: return
        titre.text = ch.nom
        secondes = 0
        val depart = reprise
        reprise = 0L
        video.setOnPreparedListener { if (depart > 0) video.seekTo(depart.toInt()); video.start() }
        video.setVideoURI(Uri.parse(ch.url))
        Iptv.noterVu(this, ch)
        // Direct : le nom de la chaîne et son programme (get_short_epg), chargé sur un fil.
        if (ch.sorte == "live") Thread {
            val l = Iptv.compteCourant(this)?.let { Iptv.programme(it, ch) }.orEmpty()
            principal.post { Toast.makeText(this, (listOf(ch.nom) + l).joinToString("\n"), Toast.LENGTH_LONG).show() }
        }.start()
    }

    /** Chaîne suivante (+1) ou précédente (-1), en boucle dans la liste. */
    private fun changer(sens: Int) {
        if (liste.size < 2) return
        memoriser()
        video.stopPlayback()
        position = (position + sens).mod(liste.size)
        reprise = courante()?.let { Iptv.position(this, it.url)?.first } ?: 0L
        jouer()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean = when (keyCode) {
        KeyEvent.KEYCODE_CHANNEL_UP -> { changer(1); true }
        KeyEvent.KEYCODE_CHANNEL_DOWN -> { changer(-1); true }
        else -> super.onKeyDown(keyCode, event)
    }

    /** Position des films et épisodes (pas du direct), partagée avec les autres appareils. */
    private fun memoriser() {
        val ch = courante() ?: return
        if (ch.sorte == "live" || video.duration <= 0) return
        Iptv.memoriserPosition(this, ch.url, video.currentPosition.toLong(), video.duration.toLong(), partager = true)
    }

    override fun onResume() {
        super.onResume()
        principal.removeCallbacks(tic)
        principal.postDelayed(tic, 1000)
    }

    override fun onPause() {
        super.onPause()
        principal.removeCallbacks(tic)
        if (courante() != null) memoriser()
        Stats.enregistrer(this)
        video.pause()
    }
}
