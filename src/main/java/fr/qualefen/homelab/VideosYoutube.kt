/*
 * Turns YouTube links found in conversation text into video cards, and plays or downloads those
 * videos on demand. trouver extracts up to three distinct videos and sansLiens strips the links
 * from the text, so each card replaces its link. carte builds the card right away from the shared
 * title and thumbnail caches, then fills any gaps from a background thread, whose results come
 * back through the main-thread Handler. Tapping the thumbnail calls lire, which shows the embedded
 * player in a popup. The ⬇ buttons on the card and in the popup both end in telecharger, which
 * sends the chosen destination and format to Telechargements.
 */
package fr.qualefen.homelab

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlin.math.min

import org.json.JSONObject

/**
 * Cartes vidéo YouTube : quand des liens YouTube apparaissent dans une
 * conversation, on les montre en beau « player » (miniature + titre) sous la
 * bulle correspondante, et un bouton ⬇ lance le téléchargement via le serveur.
 * Le titre vient d'oEmbed YouTube et la miniature d'i.ytimg.com, sans clé.
 */
object VideosYoutube {
    /**
     * View updates and cache writes from the loader thread in carte are posted through this
     * Handler, so they always run on the main thread.
     */
    private val principal = Handler(Looper.getMainLooper())
    // id vidéo (11 caractères), partagé par youtube.com, youtu.be, shorts, live…
    private val MOTIF = Regex(
        """(https?://)?(www\.|m\.|music\.)?(youtube\.com/(watch\?\S*?v=|shorts/|live/|embed/)|youtu\.be/)([A-Za-z0-9_-]{11})\S*"""
    )
    /**
     * Decoded thumbnails keyed by the 11-character video id. Entries are written only in the
     * main-thread post and never removed, so later cards for the same video show the image
     * immediately.
     */
    private val miniatures = HashMap<String, Bitmap>()
    /**
     * The first item fills the card title, and the second, when not blank, is appended to the
     * "YouTube" line.
     */
    private val titres = HashMap<String, Pair<String, String>>() // titre, auteur

    /** Les vidéos (uniques, trois au plus) trouvées dans un texte, dans l'ordre. */
    fun trouver(texte: String): List<VideoYt> =
        MOTIF.findAll(texte).map { VideoYt(it.groupValues[5], it.value) }
            .distinctBy { it.id }.take(3).toList()

    /** Le texte sans les liens des vidéos [videos] (les cartes les affichent à la place). */
    fun sansLiens(texte: String, videos: List<VideoYt>): String {
        if (videos.isEmpty()) return texte
        return MOTIF.replace(texte) { m -> if (videos.any { it.id == m.groupValues[5] }) "" else m.value }.replace(Regex("[ \\t]{2,}"), " ").trim()
    }

    /**
     * Converts dp to pixels and truncates the result. For example, 280 dp at density 2.75 gives
     * 770 px.
     */
    private fun dp(a: AppCompatActivity, v: Int) = (v * a.resources.displayMetrics.density).toInt()

    private fun rond(c: Int, r: Float) = GradientDrawable().apply { setColor(c); cornerRadius = r }

    /** Construit la carte « player » d'une vidéo (miniature + titre + téléchargement). */
    fun carte(a: AppCompatActivity, v: VideoYt, sombre: Boolean): View {
        // Text colours follow the dark or light theme, while the gold accent stays the same in
        // both.
        val texte = if (sombre) Color.WHITE else Color.parseColor("#14174A")
        val doux = Color.parseColor(if (sombre) "#C9CCE6" else "#5A6385")
        val dore = Color.parseColor("#E8B84A")
        // The card is 280 dp wide, or 62% of the screen if that is narrower. On a 1080 px screen
        // at density 3, 840 and 669 give 669 px, and the thumbnail is then 669*9/16 = 376 px high.
        val largeur = min(dp(a, 280), (a.resources.displayMetrics.widthPixels * 0.62).toInt())

        val image = ImageView(a).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(Color.parseColor("#05061A"))
            contentDescription = "Miniature de la vidéo"
        }
        val titre = TextView(a).apply {
            // Shows the cached title, or a placeholder that the background loader may replace.
            text = titres[v.id]?.first ?: "Vidéo YouTube"
            textSize = 14f; setTypeface(null, Typeface.BOLD); setTextColor(texte); maxLines = 2
        }
        val chaine = TextView(a).apply {
            text = "YouTube" + (titres[v.id]?.second?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: "")
            textSize = 12f; setTextColor(doux); maxLines = 1
        }

        val boite = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            background = rond(if (sombre) Color.parseColor("#0B0D26") else Color.WHITE, dp(a, 12).toFloat())
            // Clipping to the outline makes the thumbnail follow the card's 12 dp rounded corners.
            clipToOutline = true
        }
        // La miniature avec le gros triangle lecteur : tout le bloc est
        // cliquable et ouvre la lecture (le lecteur YouTube en popup).
        val zone = FrameLayout(a).apply {
            isFocusable = true; isClickable = true
            contentDescription = "Lire la vidéo"
        }
        // -1 is MATCH_PARENT, so the thumbnail fills the whole clickable area.
        zone.addView(image, FrameLayout.LayoutParams(-1, -1))
        val play = TextView(a).apply {
            text = "▶"; textSize = 20f; gravity = Gravity.CENTER
            setTextColor(Color.parseColor("#14174A"))
            background = rond(dore, dp(a, 26).toFloat())
        }
        // A 26 dp corner radius on a 52 dp square draws a circle.
        zone.addView(play, FrameLayout.LayoutParams(dp(a, 52), dp(a, 52), Gravity.CENTER))
        zone.setOnClickListener { lire(a, v) }
        // A 16:9 box, the same ratio used for the player in lire.
        boite.addView(zone, LinearLayout.LayoutParams(largeur, largeur * 9 / 16))

        val ligne = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(a, 10), dp(a, 8), dp(a, 6), dp(a, 8))
        }
        // Zero width with weight 1 gives the text column all the remaining space, so the 40 dp
        // download button keeps its size.
        ligne.addView(LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            addView(titre); addView(chaine)
        }, LinearLayout.LayoutParams(0, -2, 1f))
        ligne.addView(TextView(a).apply {
            text = "⬇"; textSize = 17f; gravity = Gravity.CENTER; setTextColor(texte)
            isFocusable = true; isClickable = true
            contentDescription = "Télécharger cette vidéo"
            background = GradientDrawable().apply {
                setColor(Color.TRANSPARENT); cornerRadius = dp(a, 20).toFloat()
                setStroke(dp(a, 1), doux)
            }
            // Opens the destination and format dialog for this video instead of starting a
            // download directly.
            setOnClickListener { telecharger(a, v) }
        }, LinearLayout.LayoutParams(dp(a, 40), dp(a, 40)).apply { marginStart = dp(a, 6) })
        boite.addView(ligne, LinearLayout.LayoutParams(largeur, -2))

        // Miniature + titre : depuis le cache, sinon chargés en arrière-plan
        // (sans rien bloquer — la carte s'affiche tout de suite).
        miniatures[v.id]?.let { image.setImageBitmap(it) }
        // A thread is started only if the thumbnail or the title is missing, and inside it each
        // fetch is skipped when its cache entry exists. Any network or parse exception becomes
        // null, and the card keeps its placeholder.
        if (miniatures[v.id] == null || titres[v.id] == null) Thread {
            val bmp = miniatures[v.id] ?: try {
                val co = URL("https://i.ytimg.com/vi/${v.id}/hqdefault.jpg")
                    .openConnection() as HttpURLConnection
                // Waits up to 6 s to connect and 8 s to read. If decoding fails, decodeStream
                // returns null, which is treated like a failed download.
                co.connectTimeout = 6000; co.readTimeout = 8000
                co.inputStream.use { BitmapFactory.decodeStream(it) }
            } catch (_: Exception) { null }
            val titreAuteur = titres[v.id] ?: try {
                val adr = "https://www.youtube.com/oembed?format=json&url=" +
                    URLEncoder.encode("https://www.youtube.com/watch?v=${v.id}", "UTF-8")
                val co = URL(adr).openConnection() as HttpURLConnection
                co.connectTimeout = 6000; co.readTimeout = 8000
                val j = JSONObject(co.inputStream.bufferedReader().use { it.readText() })
                // optString falls back to the placeholder title and to an empty author, so missing
                // fields still yield a usable pair.
                j.optString("title", "Vidéo YouTube") to j.optString("author_name", "")
            } catch (_: Exception) { null }
            // Caches are filled and views are set only here, on the main thread. A failed fetch
            // leaves its cache empty, so a later card will try again.
            principal.post {
                if (bmp != null) { miniatures[v.id] = bmp; image.setImageBitmap(bmp) }
                if (titreAuteur != null) {
                    titres[v.id] = titreAuteur
                    titre.text = titreAuteur.first
                    chaine.text = "YouTube" + (if (titreAuteur.second.isNotBlank()) " · ${titreAuteur.second}" else "")
                }
            }
        }.start()
        // Returned before any loading finishes, so the caller can show the card at once.
        return boite
    }

    /** Ouvre l'embed YouTube dans une popup, avec le titre et les boutons
     *  Télécharger / Fermer. */
    fun lire(a: AppCompatActivity, v: VideoYt) {
        // This popup holds the player, the title and the buttons. Dismissing it in any way runs
        // the cleanup set just before show().
        val fenetre = Dialog(a)
        val web = WebView(a).apply {
            // The embed needs JavaScript and DOM storage. Lifting the user-gesture rule lets
            // autoplay=1 start playback without a second tap.
            settings.javaScriptEnabled = true   // l'embed YouTube en a besoin
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            setBackgroundColor(Color.BLACK)
        }
        // WebChromeClient : gère le plein écran du lecteur (popup plein écran
        // en paysage, orientation d'avant rétablie à la sortie).
        val orientationAvant = a.requestedOrientation
        // When the player asks for fullscreen, its view moves into a separate fullscreen Dialog in
        // landscape. The orientation saved before is restored on either exit path.
        web.webChromeClient = object : WebChromeClient() {
            private var plein: Dialog? = null
            override fun onShowCustomView(vue: View, rappel: WebChromeClient.CustomViewCallback) {
                // Any earlier fullscreen dialog is closed before a new one opens, so only one
                // exists at a time.
                plein?.dismiss()
                a.requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                plein = Dialog(a, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
                    setContentView(vue)
                    // Closing the fullscreen dialog, for example with Back, restores the
                    // orientation and notifies the WebView through the callback.
                    setOnDismissListener {
                        a.requestedOrientation = orientationAvant
                        rappel.onCustomViewHidden()
                    }
                    show()
                }
            }
            // Runs when the player leaves fullscreen itself. Dismissing the dialog also fires its
            // dismiss listener, which calls the callback again.
            override fun onHideCustomView() {
                plein?.dismiss(); plein = null
                a.requestedOrientation = orientationAvant
            }
        }
        // playsinline : reste DANS la page au lieu d'ouvrir YouTube à part.
        val html = """<!doctype html><html><head><meta name="viewport" content="width=device-width,initial-scale=1">
            <style>html,body{margin:0;background:#000;height:100%}iframe{border:0;width:100%;height:100%}</style></head>
            <body><iframe src="https://www.youtube-nocookie.com/embed/${v.id}?autoplay=1&playsinline=1&rel=0"
            allow="autoplay; encrypted-media; picture-in-picture; fullscreen" allowfullscreen></iframe></body></html>"""
        // The page is built from a string, and an https base URL gives it a web origin for the
        // iframe.
        web.loadDataWithBaseURL("https://lecteur.example/", html, "text/html", "UTF-8", null)
        // The player spans 94% of the screen width at 16:9. For example, 1080 px gives 1015 × 570.
        val largeur = (a.resources.displayMetrics.widthPixels * 0.94).toInt()
        val cadre = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#0B0D26"))
            addView(web, LinearLayout.LayoutParams(largeur, largeur * 9 / 16))
            addView(TextView(a).apply {
                text = titres[v.id]?.first ?: "Vidéo YouTube"
                textSize = 14f; setTextColor(Color.WHITE); setTypeface(null, Typeface.BOLD)
                setPadding(dp(a, 14), dp(a, 10), dp(a, 14), dp(a, 4)); maxLines = 2
            })
            // Boutons : télécharger la vidéo regardée, ou fermer la popup.
            addView(LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.END
                setPadding(dp(a, 10), dp(a, 4), dp(a, 10), dp(a, 10))
                // The popup closes first, which clears and destroys the WebView, and then the
                // download dialog opens.
                addView(bouton(a, "⬇  Télécharger", plein = false) {
                    fenetre.dismiss(); telecharger(a, v)
                })
                addView(bouton(a, "Fermer", plein = true) { fenetre.dismiss() },
                    LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(a, 8) })
            })
        }
        fenetre.setContentView(cadre)
        fenetre.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // WRAP_CONTENT lets the window fit the frame above, whose width is fixed by the player.
        fenetre.window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
        // Fermer la popup arrête la lecture et libère la WebView.
        fenetre.setOnDismissListener { web.loadUrl("about:blank"); web.destroy() }
        fenetre.show()
    }

    /**
     * Filled buttons get a gold background with navy text, and the others a transparent background
     * with a thin outline and white text. Buttons use the same 20 dp radius.
     */
    private fun bouton(a: AppCompatActivity, t: String, plein: Boolean, clic: () -> Unit) =
        TextView(a).apply {
            text = t; textSize = 14f; setTypeface(null, Typeface.BOLD); gravity = Gravity.CENTER
            isFocusable = true
            setPadding(dp(a, 16), dp(a, 9), dp(a, 16), dp(a, 9))
            if (plein) {
                background = rond(Color.parseColor("#E8B84A"), dp(a, 20).toFloat())
                setTextColor(Color.parseColor("#14174A"))
            } else {
                background = GradientDrawable().apply {
                    setColor(Color.TRANSPARENT); cornerRadius = dp(a, 20).toFloat()
                    setStroke(dp(a, 1), Color.parseColor("#3A3F7A"))
                }
                setTextColor(Color.WHITE)
            }
            setOnClickListener { clic() }
        }

    /** Choix du téléchargement : destination + format, puis envoi au serveur. */
    fun telecharger(a: AppCompatActivity, v: VideoYt) {
        // Without a token, only a toast is shown and no dialog opens.
        if (!Identification.aJeton(a)) {
            Toast.makeText(a, "Connecte-toi d'abord", Toast.LENGTH_LONG).show(); return
        }
        val bleu = Color.parseColor("#14174A")
        // Only a saved default of "espace" is kept, and any other value preselects the phone.
        var destination = if (Telechargements.destinationParDefaut(a) == "espace") "espace" else "telephone"
        var mode = "video"

        val boite = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(a, 22), dp(a, 6), dp(a, 22), dp(a, 4))
        }
        fun choix(t: String) = TextView(a).apply {
            text = t; textSize = 13f; setTypeface(null, Typeface.BOLD); isFocusable = true; gravity = Gravity.CENTER
            setPadding(dp(a, 12), dp(a, 7), dp(a, 12), dp(a, 7))
            background = rond(Color.parseColor("#EEF1FA"), dp(a, 16).toFloat())
        }
        // Repaints all four chips from the current destination and mode, with active chips in navy
        // and white text. The cast relies on choix having given each chip a GradientDrawable
        // background.
        fun maj(tel: TextView, esp: TextView, vid: TextView, aud: TextView) {
            for ((vue, actif) in listOf(tel to (destination == "telephone"), esp to (destination == "espace"),
                vid to (mode == "video"), aud to (mode == "audio"))) {
                (vue.background as GradientDrawable).setColor(Color.parseColor(if (actif) "#14174A" else "#EEF1FA"))
                vue.setTextColor(if (actif) Color.WHITE else bleu)
            }
        }
        // Adds a grey label, then a row with the two options side by side, 8 dp apart.
        fun ligne(titre: String, g: TextView, d: TextView) {
            boite.addView(TextView(a).apply {
                text = titre; textSize = 13f; setTextColor(Color.parseColor("#5A6385"))
                setPadding(0, dp(a, 8), 0, dp(a, 6))
            })
            boite.addView(LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(g); addView(d, LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(a, 8) })
            })
        }
        val tel = choix("📱  Mon téléphone")
        val esp = choix("☁️  Mon espace")
        val vid = choix("🎬  Vidéo")
        val aud = choix("🎵  Audio MP3")
        // Each chip updates the variable captured by the dialog, then repaints all four chips so
        // only one option per row looks selected.
        tel.setOnClickListener { destination = "telephone"; maj(tel, esp, vid, aud) }
        esp.setOnClickListener { destination = "espace"; maj(tel, esp, vid, aud) }
        vid.setOnClickListener { mode = "video"; maj(tel, esp, vid, aud) }
        aud.setOnClickListener { mode = "audio"; maj(tel, esp, vid, aud) }

        boite.addView(TextView(a).apply {
            text = titres[v.id]?.first ?: "Vidéo YouTube"; textSize = 14f
            setTypeface(null, Typeface.BOLD); setTextColor(bleu); maxLines = 2
        })
        ligne("Où la ranger ?", tel, esp)
        ligne("Format", vid, aud)
        // The first paint shows the preselected destination and "video" before any tap.
        maj(tel, esp, vid, aud)

        // Choices are read only when the button is pressed, so the last taps count.
        Dialogue(a).setTitle("Télécharger cette vidéo").setView(boite)
            .setPositiveButton("Télécharger") { _, _ ->
                val url = if (v.url.startsWith("http")) v.url else "https://${v.url}"
                Telechargements.ajouter(a, url, mode, "youtube", destination) { code, rep ->
                    val msg = when (code) {
                        200 -> { Telechargements.suivre(a)
                            if (destination == "espace") "C'est parti ! La vidéo ira dans Mon espace."
                            else "C'est parti ! La vidéo arrivera sur ton téléphone." }
                        403 -> "Session expirée : reconnecte-toi."; -1 -> "Serveur injoignable, vérifie ta connexion."
                        else -> rep?.optString("erreur")?.takeIf { it.isNotBlank() } ?: "Erreur $code" }
                    Toast.makeText(a, msg, Toast.LENGTH_LONG).show() }
            }
            .setNegativeButton("Annuler", null).show()
    }
}
