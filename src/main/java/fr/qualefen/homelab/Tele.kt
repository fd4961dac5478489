/*
 * Lets a phone on the same account drive a TV or a phone or tablet marked as controllable, and
 * links a TV to that account by code. On the receiving device, a background long-poll loop runs
 * while at least one Activity is started. Key commands go to a single-thread executor, and every
 * other command runs on the main thread against the Activity last started. On the phone, a screen
 * is picked from `plus/ecrans`. The remote dialog then shares a command queue and a mutable target
 * with two threads: one sends the queued commands, one checks every 4 s whether the target is
 * listening. Pairing has the TV poll a code's state while the phone confirms the code in two
 * calls.
 */
package fr.qualefen.homelab

import android.app.Activity
import android.app.Application
import android.app.Instrumentation
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import org.json.JSONArray
import org.json.JSONObject

import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Télécommande de la TV depuis le téléphone, via le compte.
 *
 *  - l'appareil recevant (TV, ou téléphone/tablette « pilotable ») écoute ses
 *    commandes (plus/ecran/attente) et les exécute sur l'Activity courante ;
 *  - le téléphone choisit un écran du compte (plus/ecrans) et lui envoie des
 *    commandes (plus/commande) : touches, texte, volume, vidéo à lire ;
 *  - l'appairage passe par un code à 6 chiffres ou un QR affiché sur la TV.
 */
object Tele {

    /** vrai quand la fenêtre de la télécommande est affichée. */
    @Volatile var telecommandeOuverte = false

    // —— côté APPAREIL (TV recevante ou téléphone pilotable) ——
    internal val principal = Handler(Looper.getMainLooper())
    /**
     * Guards `installer` so the lifecycle callbacks are registered once, even if it is called
     * again.
     */
    private var installe = false
    /**
     * Wall-clock time of the last command received, kept for the reconnection toast; it starts at
     * 0, so the very first command always shows that toast.
     */
    private var dernierContact = 0L
    /**
     * Count of started but not stopped Activities; it is raised in `onActivityStarted` and lowered
     * in `onActivityStopped`, and when it drops to 0 or below the listening loop is stopped.
     */
    internal var visibles = 0
    /**
     * The Activity most recently started, cleared only if that same instance stops; text, key
     * fallback and IPTV search commands act on it and do nothing useful while it is null.
     */
    internal var courante: Activity? = null
    /**
     * True while a listening loop is wanted; `demarrerEcoute` returns early while it is set, so a
     * second loop cannot start beside a running one.
     */
    @Volatile internal var ecoute = false
    /**
     * Generation number of the listening loop: each start takes a new value and each stop
     * increments it, so an older thread sees a mismatch and exits. For example, a loop started as
     * 3 exits once a stop makes it 4.
     */
    @Volatile private var filEcoute = 0

    /**
     * A device receives commands if its type is "tv" or if the user turned on the "pilotable"
     * preference; any other phone or tablet never starts listening.
     */
    private fun ecran(ctx: Context) =
        Habillage.typeAppareil(ctx) == "tv" ||
            ctx.getSharedPreferences("affichage", Context.MODE_PRIVATE).getBoolean("pilotable", false)

    /**
     * Returns the name the user saved under "nom_ecran" when present. Otherwise it builds the name
     * from the manufacturer, with its first letter upper-cased, and the model, trimmed. For
     * example, manufacturer "maker" and model "X1" give "Maker X1".
     */
    private fun nomAppareil(ctx: Context): String {
        ctx.getSharedPreferences("affichage", Context.MODE_PRIVATE).getString("nom_ecran", null)
            ?.let { return it }
        val fab = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
        return ("$fab ${Build.MODEL}").trim()
    }

    /** À appeler au démarrage de l'application : suit les Activity visibles et se met
     *  à l'écoute dès qu'un écran apparaît. */
    fun installer(app: Application) {
        // Registration happens once per process; later calls return here without effect.
        if (installe) return
        installe = true
        // Only the started and stopped callbacks do work; the others are required by the interface
        // and left empty.
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(a: Activity) {
                visibles++
                courante = a
                // Each Activity start retries listening; after the first one this is a no-op
                // because `ecoute` is already true.
                demarrerEcoute(a.applicationContext)
            }
            override fun onActivityStopped(a: Activity) {
                visibles--
                if (courante === a) courante = null
                // Stopping the last visible Activity clears `ecoute` and bumps the generation, so
                // the running loop exits after its current server call returns.
                if (visibles <= 0) {
                    ecoute = false
                    filEcoute++
                }
            }
            override fun onActivityCreated(a: Activity, s: Bundle?) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, s: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
    }

    /** Reprise à la demande (ex. après connexion au compte), si un écran affiché attend. */
    fun relancer(ctx: Context) {
        // Used after sign-in, for example: listening is retried only when some Activity is on
        // screen, since otherwise `onActivityStopped` would have stopped it.
        if (visibles > 0) demarrerEcoute(ctx.applicationContext)
    }

    /**
     * Starts one background long-poll loop if the device is a receiving screen, holds an account
     * token and is not already listening. Each call to `plus/ecran/attente` reports the install
     * id, name and type with "attendre" true, and gets back a "commandes" array.
     */
    internal fun demarrerEcoute(ctx: Context) {
        // All three conditions must hold; a phone without the "pilotable" preference or an account
        // token never polls.
        if (ecoute || !ecran(ctx) || !Identification.aJeton(ctx)) return
        ecoute = true
        // Captures this loop's generation; any later stop or restart changes `filEcoute` and ends
        // this thread.
        val moi = ++filEcoute
        Thread {
            while (ecoute && filEcoute == moi) {
                val (code, corps) = Identification.appelDirect(ctx, "plus/ecran/attente",
                    JSONObject().put("install_id", Identification.idAppareil(ctx))
                        .put("nom", nomAppareil(ctx))
                        .put("type", Habillage.typeAppareil(ctx))
                        .put("attendre", true))
                // A missing body or missing array is treated as no commands, so the loop simply
                // polls again.
                val commandes = corps?.optJSONArray("commandes") ?: JSONArray()
                // If listening was stopped or restarted during the call, commands fetched by this
                // stale loop are dropped instead of executed.
                if (filEcoute != moi) break
                // Commands run in array order; entries that are not objects are skipped.
                for (k in 0 until commandes.length()) commandes.optJSONObject(k)?.let { executer(ctx, it) }
                // En erreur : pause avant de réessayer (plus courte hors réseau).
                if (code != 200) SystemClock.sleep(if (code == -1) 4000L else 8000L)
            }
        }.start()
    }

    /** File dédiée aux touches : elles arrivent dans l'ordre sans bloquer la boucle d'écoute. */
    private val filTouches = Executors.newSingleThreadExecutor()

    /** Appui par injection système ; si elle est refusée, repli : appui complet
     *  envoyé à l'activité courante. */
    private fun appuyer(code: Int) = filTouches.execute {
        try {
            // Injects a down and up key event synchronously through the platform; if it throws,
            // the event is instead dispatched to the current Activity on the main thread.
            Instrumentation().sendKeyDownUpSync(code)
        } catch (_: Exception) {
            principal.post {
                // With no started Activity the key is lost silently.
                val a = courante ?: return@post
                val t = SystemClock.uptimeMillis()
                // Both events share the same down time `t`; the up event gets a fresh event time
                // so it follows the down.
                a.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0))
                a.dispatchKeyEvent(KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0))
            }
        }
    }

    /** Nom de touche reçu → keycode, -1 si inconnu. */
    private fun touche(nom: String) = when (nom) {
        "haut" -> KeyEvent.KEYCODE_DPAD_UP
        "bas" -> KeyEvent.KEYCODE_DPAD_DOWN
        "gauche" -> KeyEvent.KEYCODE_DPAD_LEFT
        "droite" -> KeyEvent.KEYCODE_DPAD_RIGHT
        "ok" -> KeyEvent.KEYCODE_DPAD_CENTER
        "retour" -> KeyEvent.KEYCODE_BACK
        "menu" -> KeyEvent.KEYCODE_MENU
        "lecture" -> KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
        "recul" -> KeyEvent.KEYCODE_MEDIA_REWIND
        "avance" -> KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
        "chplus" -> KeyEvent.KEYCODE_CHANNEL_UP
        "chmoins" -> KeyEvent.KEYCODE_CHANNEL_DOWN
        else -> -1
    }

    /** Exécuté sur l'appareil recevant : une commande reçue par la boucle d'écoute. */
    private fun executer(ctx: Context, c: JSONObject) {
        // Premier contact après 5 minutes de silence : on le signale.
        if (System.currentTimeMillis() - dernierContact > 5 * 60_000L)
            // Fires when more than 300,000 ms passed since the last command, including the very
            // first one; the "ping" a remote sends on opening is enough to trigger it.
            principal.post {
                Toast.makeText(ctx, "🎮 Télécommande du téléphone connectée", Toast.LENGTH_SHORT).show()
            }
        // Updated for every command, so steady use never repeats the toast.
        dernierContact = System.currentTimeMillis()
        // Les touches passent par l'injection système ; le reste touche directement
        // les vues, donc sur le thread principal.
        if (c.optString("t") == "touche") {
            // Unknown key names map to -1 and are ignored; known ones go to the ordered key
            // executor.
            val k = touche(c.optString("k")); if (k >= 0) appuyer(k)
            return
        }
        // A ping only refreshes the contact time and possibly the toast; it has no other effect.
        if (c.optString("t") == "ping") return
        // Remaining commands touch views or start Activities, so they are posted to the main
        // thread.
        principal.post { executerPrincipal(ctx, c) }
    }

    private fun executerPrincipal(ctx: Context, c: JSONObject) {
        // Read once so every branch sees the same Activity even if a lifecycle callback changes
        // `courante` meanwhile.
        val a = courante
        when (c.optString("t")) {
            "accueil" -> ctx.startActivity(Intent(ctx, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
            "texte" -> {
                val v = c.optString("v")
                // Typed text goes first to the focused EditText, then to the IPTV search if that
                // screen is current, else it is only shown as a toast.
                val champ = a?.currentFocus as? EditText
                when {
                    // Replaces the field's content rather than appending, then puts the cursor at
                    // the end.
                    champ != null -> { champ.setText(v); champ.setSelection(champ.text.length) }
                    a is IptvActivity -> a.rechercherTexte(v)
                    else -> Toast.makeText(ctx, "Texte reçu : $v", Toast.LENGTH_SHORT).show()
                }
            }
            "lire" -> {
                // Builds the Chaine from the sent fields in constructor order title, group, URL,
                // logo and kind; the kind defaults to "film" when absent.
                val ch = Chaine(c.optString("titre"), c.optString("groupe"), c.optString("url"),
                    c.optString("logo"), c.optString("sorte", "film"))
                // A command without a URL does nothing.
                if (ch.url.isBlank()) return
                // La lecture repart à la position envoyée par le téléphone.
                Identification.reprendreIci(ctx) { _ ->
                    LecteurVideo.liste = listOf(ch)
                    // The player gets a one-item list starting at index 0, resuming at "pos",
                    // which `optLong` reads as 0 when the field is missing.
                    LecteurVideo.position = 0
                    LecteurVideo.reprise = c.optLong("pos")
                    ctx.startActivity(Intent(ctx, LecteurVideo::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    Toast.makeText(ctx, "📺 Reçu du téléphone : ${ch.nom}", Toast.LENGTH_SHORT).show()
                }
            }
            "volume" -> {
                // Volume is applied to the music stream with the system volume UI shown.
                val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // The sign of "d" picks the action: positive raises, negative lowers, and 0 or a
                // missing field toggles mute.
                val dir = if (c.optInt("d") > 0) AudioManager.ADJUST_RAISE
                          else if (c.optInt("d") < 0) AudioManager.ADJUST_LOWER else AudioManager.ADJUST_TOGGLE_MUTE
                am.adjustStreamVolume(AudioManager.STREAM_MUSIC, dir, AudioManager.FLAG_SHOW_UI)
            }
        }
    }

    // —— côté TÉLÉPHONE (émetteur) ——————————————————————————————————————

    /** Choisit l'écran cible : directement s'il n'y en a qu'un, sinon une liste où la
     *  dernière TV choisie vient en tête. Sans écran à l'écoute, on explique pourquoi. */
    private fun choisirEcran(a: AppCompatActivity, annule: () -> Unit = {}, fin: (cible: String, nom: String) -> Unit) {
        // Fetches the account's screens off the main thread, then decides on the main thread. An
        // error or an empty list ends with `annule`, one listening screen calls `fin` at once, and
        // several open a picker; `fin` receives the screen id and its name.
        Thread {
            val (code, corps) = Identification.appelDirect(a, "plus/ecrans",
                JSONObject().put("install_id", Identification.idAppareil(a)))
            // "ecrans" lists screens currently listening, while "hors_ligne" lists screens on the
            // account that are not.
            val ecrans = corps?.optJSONArray("ecrans") ?: JSONArray()
            val eteintes = corps?.optJSONArray("hors_ligne") ?: JSONArray()
            principal.post {
                // A code of -1 is reported as the phone having no internet, any other non-200 code
                // with its number; `annule` then runs.
                if (code != 200) {
                    Toast.makeText(a, if (code == -1) "Serveur injoignable : vérifie la connexion internet du téléphone"
                        else "Télécommande indisponible pour le moment (erreur $code)", Toast.LENGTH_LONG).show()
                    annule(); return@post
                }
                // Screens exist on the account but none is listening, so a retry dialog names each
                // offline one.
                if (ecrans.length() == 0 && eteintes.length() > 0) {
                    // La TV est bien connectée à ce compte, mais HubMédia n'y est pas
                    // ouvert : on le dit, et on propose de réessayer.
                    val noms = (0 until eteintes.length()).joinToString(", ") {
                        "« ${eteintes.optJSONObject(it)?.optString("nom")} »"
                    }
                    // The verb is plural only when more than one offline screen is listed.
                    val verbe = if (eteintes.length() > 1) "sont connectées" else "est connectée"
                    Dialogue(a).setTitle("📺  La TV ne répond pas")
                        .setMessage("$noms $verbe à ton compte, mais HubMédia n'y est pas ouvert en ce moment.\n\nAllume la TV, ouvre HubMédia dessus, puis appuie sur « Réessayer ».")
                        .setPositiveButton("Réessayer") { _, _ -> choisirEcran(a, annule, fin) }
                        .setNegativeButton("Fermer") { _, _ -> annule() }
                        .setCancelable(false).show()
                    return@post
                }
                // No screen at all: the dialog offers pairing, which also calls `annule` since no
                // target was chosen.
                if (ecrans.length() == 0) {
                    Dialogue(a).setTitle("📺  Aucune TV sur ce compte")
                        .setMessage("Aucune TV n'est connectée au compte ${Identification.email(a)}.\n\nLa TV et ce téléphone doivent utiliser le même compte. Sur la TV : HubMédia > « Se connecter avec mon téléphone », puis ici : « Connecter une TV ».\n\nUne tablette peut aussi recevoir : sur la tablette, Mon compte > TV et télécommande > « Cet appareil peut être piloté ».")
                        .setPositiveButton("Connecter une TV") { _, _ -> validerAppairage(a); annule() }
                        .setNeutralButton("Réessayer") { _, _ -> choisirEcran(a, annule, fin) }
                        .setNegativeButton("Fermer") { _, _ -> annule() }
                        .setCancelable(false).show()
                    return@post
                }
                // One listening screen is chosen with no dialog; in that case "tv_choisie" is not
                // written.
                if (ecrans.length() == 1) {
                    ecrans.optJSONObject(0)?.let { fin(it.optString("id"), it.optString("nom")) }
                    return@post
                }
                // The last screen picked through "Changer de TV" is read back here to be listed
                // first.
                val pref = a.getSharedPreferences("affichage", Context.MODE_PRIVATE).getString("tv_choisie", null)
                val liste = (0 until ecrans.length()).mapNotNull { ecrans.optJSONObject(it) }
                // `sortedBy` is stable, so only the saved screen moves up and the others keep the
                // server's order. For example, ids A, B, C with saved B give B, A, C.
                val ordre = liste.sortedBy { if (it.optString("id") == pref) 0 else 1 }
                // The index from the list click refers to `ordre`, the same sorted list used to
                // build the labels.
                Dialogue(a).setTitle("Sur quel écran ?")
                    .setItems(ordre.map { "📺  ${it.optString("nom")}" }.toTypedArray()) { _, i ->
                        fin(ordre[i].optString("id"), ordre[i].optString("nom"))
                    }
                    .setNegativeButton("Annuler") { _, _ -> annule() }
                    .setCancelable(false).show()
            }
        }.start()
    }

    /**
     * Sends one command outside the remote dialog's queue; `ok` runs on the main thread only on a
     * 200 response, and any other code shows a toast.
     */
    private fun envoyer(ctx: Context, cible: String, cmd: JSONObject, ok: (() -> Unit)? = null) {
        Thread {
            val (code, _) = Identification.appelDirect(ctx, "plus/commande",
                JSONObject().put("cible", cible).put("commande", cmd))
            principal.post {
                if (code == 200) ok?.invoke()
                else Toast.makeText(ctx, "Envoi impossible (TV injoignable)", Toast.LENGTH_SHORT).show()
            }
        }.start()
    }

    /** Envoie une vidéo à la TV choisie, puis ouvre la télécommande. */
    fun envoyerVideo(a: AppCompatActivity, ch: Chaine, pos: Long) = choisirEcran(a) { cible, nom ->
        envoyer(a, cible,
            JSONObject().put("t", "lire").put("url", ch.url).put("titre", ch.nom)
                .put("groupe", ch.groupe).put("logo", ch.logo).put("sorte", ch.sorte)
                .put("pos", pos)) {
            // After the video command is accepted, the remote opens on the same screen, reusing
            // the already-chosen target without asking again.
            Toast.makeText(a, "📺 Lancé sur $nom", Toast.LENGTH_SHORT).show()
            telecommande(a, cible, nom)
        }
    }

    /** Pavé de la télécommande : ligne d'état, D-pad, lecture, volume, chaînes et
     *  texte ; chaque appui part dans la file vers la TV. */
    private fun clavier(a: AppCompatActivity, file: LinkedBlockingQueue<JSONObject>,
                        d: Float, etat: TextView): LinearLayout {
        // A local helper that forwards to `creerTouche`; inside `clavier` it hides the keycode
        // mapper of the same name.
        fun touche(t: String, desc: String, taille: Float = 20f, couleur: String = "#1D2160",
                   texte: String = "#ECEEF8", repete: Boolean = false, action: () -> Unit) =
            creerTouche(a, d, t, desc, taille, couleur, texte, repete, action)
        // Builds the pad as a vertical stack: status line, a Back/Home/Menu row, the round D-pad,
        // a media row, a volume row, then a channel and text row.
        return LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(d, 14), dp(d, 4), dp(d, 14), dp(d, 8))
            // The status TextView is created by `telecommande` and attached here; it can only have
            // this one parent.
            addView(etat, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(d, 8) })
            addView(rangee(a, d,
                touche("↩", "Retour") { cmd(file, "retour") },
                touche("🏠", "Accueil") { brut(file, JSONObject().put("t", "accueil")) },
                touche("☰", "Menu") { cmd(file, "menu") }))
            // The D-pad sits in an oval FrameLayout, with the four arrows pinned to its edges and
            // OK centred.
            val scene = FrameLayout(a).apply {
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL
                    setColor(Color.parseColor("#14174A")); setStroke(dp(d, 2), Color.parseColor("#2E3566")) }
                // Arrow buttons are square at 74 dp; `place` gives them the same width and height.
                val tbut = dp(d, 74)
                // Arrows have a fully transparent background so only the oval shows, and they
                // repeat while held.
                place(this, tbut, touche("▲", "Haut", 26f, "#00000000", repete = true) { cmd(file, "haut") }, Gravity.TOP or Gravity.CENTER_HORIZONTAL)
                place(this, tbut, touche("▼", "Bas", 26f, "#00000000", repete = true) { cmd(file, "bas") }, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
                place(this, tbut, touche("◀", "Gauche", 26f, "#00000000", repete = true) { cmd(file, "gauche") }, Gravity.START or Gravity.CENTER_VERTICAL)
                place(this, tbut, touche("▶", "Droite", 26f, "#00000000", repete = true) { cmd(file, "droite") }, Gravity.END or Gravity.CENTER_VERTICAL)
                // OK is a 92 dp gold square centred in the oval and does not repeat.
                addView(touche("OK", "Valider", 22f, "#E8B84A", "#14174A") { cmd(file, "ok") }, FrameLayout.LayoutParams(dp(d, 92), dp(d, 92), Gravity.CENTER))
            }
            // The oval is 232 dp on each side, for example 464 px at density 2.
            val cote = dp(d, 232)
            addView(scene, LinearLayout.LayoutParams(cote, cote).apply { topMargin = dp(d, 10); bottomMargin = dp(d, 12) })
            addView(rangee(a, d,
                touche("⏪", "Reculer", repete = true) { cmd(file, "recul") },
                touche("⏯", "Lecture ou pause", 24f, "#2A2F7A") { cmd(file, "lecture") },
                touche("⏩", "Avancer", repete = true) { cmd(file, "avance") }))
            // Volume commands carry "d" as -1, 0 or 1, which the receiver turns into lower, mute
            // toggle or raise.
            addView(rangee(a, d,
                touche("🔉", "Baisser le son", repete = true) { brut(file, JSONObject().put("t", "volume").put("d", -1)) },
                touche("🔇", "Couper le son") { brut(file, JSONObject().put("t", "volume").put("d", 0)) },
                touche("🔊", "Monter le son", repete = true) { brut(file, JSONObject().put("t", "volume").put("d", 1)) }))
            // Channel keys use a smaller 16 sp label so "CH −" and "CH +" fit the button.
            addView(rangee(a, d,
                touche("CH −", "Chaîne précédente", 16f) { cmd(file, "chmoins") },
                touche("⌨", "Écrire sur la TV") {
                    // Opens a one-line text dialog; the whole text is queued as one "texte"
                    // command, and the receiver replaces the focused field's content with it.
                    val champ = EditText(a).apply { hint = "Recherche, nom de chaîne…"; setSingleLine(true) }
                    Dialogue(a).setTitle("Écrire sur la TV").setView(LinearLayout(a).apply {
                        setPadding(dp(d, 20), dp(d, 8), dp(d, 20), 0); addView(champ) })
                        .setPositiveButton("Envoyer") { _, _ -> brut(file, JSONObject().put("t", "texte").put("v", champ.text.toString())) }
                        .setNegativeButton("Annuler", null).show()
                },
                touche("CH +", "Chaîne suivante", 16f) { cmd(file, "chplus") }))
        }
    }

    /**
     * `quandFerme` serves both as the cancel callback of the picker and as the dialog's close
     * callback, so the caller is told in every case the remote does not stay open.
     */
    fun ouvrirTelecommande(a: AppCompatActivity, quandFerme: () -> Unit = {}) =
        choisirEcran(a, quandFerme) { cible, nom -> telecommande(a, cible, nom, quandFerme) }

    /**
     * Fenêtre de télécommande vers une TV. « Changer de TV » change de cible sans
     * fermer la fenêtre et retient le nouveau choix.
     */
    private fun telecommande(a: AppCompatActivity, cibleDepart: String, nomDepart: String,
                             quandFerme: () -> Unit = {}) {
        // Screen density, multiplied into every dp size through `dp` and `fond`.
        val d = a.resources.displayMetrics.density
        // La destination est modifiable : « Changer de TV » la bascule sans fermer.
        var cible = cibleDepart
        // `cible` and `nom` are reassigned by "Changer de TV" on the main thread; both background
        // threads read them on each pass, so later commands and checks follow the new screen.
        var nom = nomDepart
        // File d'envoi des touches et commandes vers la TV.
        val file = LinkedBlockingQueue<JSONObject>()
        // Cleared by the dismiss listener; both threads test it in their loop condition and exit
        // within one cycle.
        var ouverte = true
        // Local version of `brut` bound to this dialog's queue.
        fun brut(obj: JSONObject) = file.offer(obj)

        // Ligne d'état, rafraîchie tant que la télécommande est ouverte et après chaque envoi.
        val etat = TextView(a).apply {
            textSize = 13f; gravity = Gravity.CENTER; setTextColor(Color.parseColor("#9AA0C8"))
            text = "📺 $nom · connexion…"
        }
        // Last known listening state of the target, written by the status thread and read by the
        // sender to warn after a successful send.
        var tvLa = true
        // Status updates may come from either thread, so they are posted to the main thread.
        fun montrerEtat(texte: String, couleur: String) = principal.post {
            etat.text = texte; etat.setTextColor(Color.parseColor(couleur))
        }
        // Contrôle toutes les 4 s : la TV choisie est-elle à l'écoute ?
        Thread {
            // Counts consecutive failed checks; a success resets it to 0.
            var echecs = 0
            // Checks every 4 s until the dialog is dismissed or the Activity is destroyed.
            while (ouverte && !a.isDestroyed) {
                val (codePing, corps) = Identification.appelDirect(a, "plus/ecrans",
                    JSONObject().put("install_id", Identification.idAppareil(a)))
                // Skips the update if the dialog closed during the call.
                if (!ouverte) break
                val ecrans = corps?.optJSONArray("ecrans") ?: JSONArray()
                when {
                    // Green state only when the call succeeded and the current target's id is
                    // among the listening screens.
                    codePing == 200 && (0 until ecrans.length()).any {
                        ecrans.optJSONObject(it)?.optString("id") == cible } -> {
                        tvLa = true; echecs = 0
                        montrerEtat("📺 $nom · ● connectée", "#4CD08A")
                    }
                    // Réponse reçue, mais cette TV n'est pas à l'écoute.
                    codePing == 200 -> {
                        // The server answered but the target is not listening, so the next
                        // successful sends also show the warning.
                        tvLa = false
                        montrerEtat("📺 $nom · ⚠ HubMédia n'est pas ouvert sur la TV", "#E0565B")
                    }
                    else -> {
                        // Network errors are shown only from the second in a row: failure 1 leaves
                        // the text as is, failure 2 shows the offline line.
                        echecs++
                        // Un seul échec ne dit rien ; deux de suite, on l'affiche.
                        if (echecs >= 2)
                            montrerEtat("📺 $nom · ⚠ pas de connexion internet sur le téléphone", "#E0565B")
                    }
                }
                // The check period; status changes show up to 4 s late.
                SystemClock.sleep(4000)
            }
        }.start()
        // Sender thread: takes commands from the queue one at a time, so they reach the server in
        // press order.
        Thread {
            while (ouverte && !a.isDestroyed) {
                // Polling with a 500 ms timeout instead of blocking lets the loop notice a closed
                // dialog within half a second.
                val cmd = file.poll(500, TimeUnit.MILLISECONDS) ?: continue
                // `var` because the retry below may replace the code.
                var (codeEnvoi, _) = Identification.appelDirect(a, "plus/commande",
                    JSONObject().put("cible", cible).put("commande", cmd))
                // Une seconde tentative après une coupure réseau.
                if (codeEnvoi == -1) {
                    // On -1, which the code treats as no network, it waits 600 ms and retries
                    // once; after that the command is dropped.
                    SystemClock.sleep(600)
                    codeEnvoi = Identification.appelDirect(a, "plus/commande",
                        JSONObject().put("cible", cible).put("commande", cmd)).first
                }
                // A failed send shows a warning but is not queued again.
                if (codeEnvoi != 200) {
                    montrerEtat("📺 $nom · ⚠ touche non envoyée (connexion)", "#E0565B")
                } else if (!tvLa)
                    montrerEtat("📺 $nom · ⚠ HubMédia n'est pas ouvert sur la TV", "#E0565B")
            }
        }.start()

        // Buttons push into the same `file` that the sender thread drains, and the status line is
        // the `etat` built above.
        val pavePleine = clavier(a, file, d, etat)

        // The neutral button gets a null listener here; its real handler is attached once the
        // dialog is shown.
        val dlg = Dialogue(a)
            .setTitle("🎮  Télécommande")
            .setView(ScrollView(a).apply { addView(pavePleine) })
            .setNeutralButton("Changer de TV", null) // le clic est recâblé plus bas (ne ferme pas)
            .setNegativeButton("Fermer", null)
            .create()
        // Closing by any means stops both threads, clears the global open flag and notifies the
        // caller.
        dlg.setOnDismissListener { ouverte = false; telecommandeOuverte = false; quandFerme() }
        // « Changer de TV » : on rappelle le sélecteur et on change de cible sans fermer.
        dlg.setOnShowListener {
            // The button exists only after `show`, so the listener is set in the show callback;
            // replacing it keeps the dialog open on click.
            dlg.getButton(AlertDialog.BUTTON_NEUTRAL)?.setOnClickListener {
                // The new target is saved to "tv_choisie" so the picker lists it first next time,
                // and the status resets to connecting until the next check.
                choisirEcran(a, fin = { cibleChoisie, nomChoisi ->
                    cible = cibleChoisie; nom = nomChoisi
                    a.getSharedPreferences("affichage", Context.MODE_PRIVATE)
                        .edit().putString("tv_choisie", cibleChoisie).apply()
                    etat.text = "📺 $nom · connexion…"; etat.setTextColor(Color.parseColor("#9AA0C8"))
                })
            }
        }
        // Set before `show`, and cleared only by the dismiss listener.
        telecommandeOuverte = true
        // A ping is queued right after showing; it goes through the sender and counts as contact
        // on the receiver.
        dlg.show()
        // premier état dès l'ouverture
        brut(JSONObject().put("t", "ping"))
    }

    /**
     * Converts dp to pixels by truncation; for example, 14 dp at density 2.75 gives 38.5, stored
     * as 38.
     */
    private fun dp(d: Float, v: Int) = (v * d).toInt()
    /**
     * Queues a named key as {"t":"touche","k":k}; `offer` on this unbounded queue does not block.
     */
    private fun cmd(file: LinkedBlockingQueue<JSONObject>, k: String) = file.offer(JSONObject().put("t", "touche").put("k", k))
    /**
     * Queues a ready-made command object unchanged.
     */
    private fun brut(file: LinkedBlockingQueue<JSONObject>, obj: JSONObject) = file.offer(obj)

    /**
     * Rounded background whose radius is given in dp and scaled by density; for example, 40 at
     * density 2 gives 80 px.
     */
    private fun fond(d: Float, c: String, r: Float) = GradientDrawable().apply {
        cornerRadius = r * d; setColor(Color.parseColor(c))
    }

    /**
     * Builds a bold, focusable text button with an accessibility description; `repete` chooses
     * between a simple click and press-and-hold repetition.
     */
    private fun creerTouche(a: AppCompatActivity, d: Float, t: String, desc: String, taille: Float = 20f,
                   couleur: String = "#1D2160", texte: String = "#ECEEF8", repete: Boolean = false,
                   action: () -> Unit): TextView =
        TextView(a).apply {
            text = t; textSize = taille; gravity = Gravity.CENTER; setTypeface(null, Typeface.BOLD)
            contentDescription = desc; setTextColor(Color.parseColor(texte))
            background = fond(d, couleur, 40f); isClickable = true; isFocusable = true
            // A normal button acts once per click, with haptic feedback.
            if (!repete) setOnClickListener { it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); action() }
            else {
                // Maintien : l'action se répète tant que le doigt reste posé.
                val tick = object : Runnable {
                    // Runs the action, then reschedules itself every 105 ms until removed.
                    override fun run() { action(); principal.postDelayed(this, 105) }
                }
                // The listener consumes all touch events itself, so it drives the pressed look and
                // the repeat timing.
                setOnTouchListener { v, e ->
                    when (e.actionMasked) {
                        // The action fires on touch-down, and repetition starts after 450 ms. Held
                        // for 1 s, it fires at 0, 450, 555, 660, 765, 870 and 975 ms, so 7 times.
                        MotionEvent.ACTION_DOWN -> {
                            v.isPressed = true
                            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                            action(); principal.postDelayed(tick, 450)
                        }
                        // Lifting stops the repeat; `performClick` is called here because the
                        // touch listener returns true.
                        MotionEvent.ACTION_UP -> { v.isPressed = false; principal.removeCallbacks(tick); v.performClick() }
                        // A cancelled gesture, such as the ScrollView taking over, stops the
                        // repeat without a click.
                        MotionEvent.ACTION_CANCEL -> { v.isPressed = false; principal.removeCallbacks(tick) }
                    }
                    // Returning true for every event keeps the view's default touch handling from
                    // running.
                    true
                }
            }
        }

    /**
     * Lays out buttons side by side with width 0 and weight 1, so each takes an equal share, at 56
     * dp high with 5 dp margins.
     */
    private fun rangee(a: AppCompatActivity, d: Float, vararg b: View) = LinearLayout(a).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
        b.forEach { addView(it, LinearLayout.LayoutParams(0, dp(d, 56), 1f).apply { setMargins(dp(d, 5), dp(d, 5), dp(d, 5), dp(d, 5)) }) }
    }

    /**
     * Adds a square view of side `bouton` to the FrameLayout at gravity `g`.
     */
    private fun place(layout: FrameLayout, bouton: Int, v: View, g: Int) =
        layout.addView(v, FrameLayout.LayoutParams(bouton, bouton, g))

    // ===== Appairage côté TV : HubMédia affiche le QR et le code ; le téléphone
    // le scanne (QR) ou saisit le code.
    /**
     * TV : demande un code d'appairage, l'affiche avec son QR, puis attend que le
     * téléphone valide (ou que le code expire).
     */
    fun appairerEcran(a: AppCompatActivity, annule: () -> Unit = {}, fin: () -> Unit) {
        // Density for the QR size; this dialog converts dp inline instead of through `dp`.
        val d = a.resources.displayMetrics.density
        val qrImage = ImageView(a)
        val codeVue = TextView(a).apply {
            textSize = 34f; setTypeface(null, Typeface.BOLD); gravity = Gravity.CENTER
            setTextColor(Color.parseColor("#E8B84A")); letterSpacing = 0.3f; text = "……"
        }
        val aide = TextView(a).apply {
            textSize = 15f; gravity = Gravity.CENTER
            text = "Scanne ce QR code avec l'appareil photo de ton téléphone,\n" +
                "ou dans HubMédia sur le téléphone : ⚙ Paramètres > 📺 Connecter une TV, puis tape le code."
        }
        // Cleared by Cancel or by any dismissal; the polling thread checks it each turn and the
        // main-thread posts check it before touching the views.
        var actif = true
        val dlg = Dialogue(a).setTitle("📺  Se connecter avec mon téléphone")
            .setView(LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                setPadding((20 * d).toInt(), 0, (20 * d).toInt(), 0)
                addView(qrImage, LinearLayout.LayoutParams((220 * d).toInt(), (220 * d).toInt()))
                addView(codeVue); addView(aide)
            })
            .setNegativeButton("Annuler") { _, _ -> actif = false; annule() }
            .setCancelable(false).create()
        // Covers closing paths other than Cancel, so the polling loop ends within one 2 s turn.
        dlg.setOnDismissListener { actif = false }
        dlg.show()
        // Requests a code with `appelLibre`, shows it and its QR, then polls its state until
        // paired, expired or closed.
        Thread {
            val (c, rep) = Identification.appelLibre(a, "plus/appairage/nouveau",
                JSONObject().put("nom", nomAppareil(a)))
            if (c == 200 && rep != null) {
                val code = rep.optString("code")
                // The QR arrives as an array of rows; an empty or missing array gives no bitmap,
                // and only the code text is shown.
                val bmp = imageQr(rep.optJSONArray("qr") ?: JSONArray())
                principal.post { codeVue.text = code; if (bmp != null) qrImage.setImageBitmap(bmp) }
                // Le code reste valable un peu moins de 10 minutes.
                val limite = System.currentTimeMillis() + 590_000L
                while (actif && System.currentTimeMillis() < limite) {
                    // Sleeps before each check, so the first check comes 2 s after the code is
                    // shown.
                    SystemClock.sleep(2000)
                    val (c2, r2) = Identification.appelLibre(a, "plus/appairage/etat",
                        JSONObject().put("code", code))
                    // Once the state is "ok", the response is passed to `connecterParAppairage`,
                    // then on the main thread the dialog closes and `fin` runs.
                    if (c2 == 200 && r2 != null && r2.optString("etat") == "ok") {
                        Identification.connecterParAppairage(a, r2)
                        principal.post { actif = false; dlg.dismiss(); fin() }
                        return@Thread
                    }
                    // A reported "expire" state ends polling early; other states or failed calls
                    // keep polling until the time limit.
                    if (r2?.optString("etat") == "expire") break
                }
                // Shown only if the dialog is still open, so a user who cancelled sees nothing.
                principal.post {
                    if (actif) {
                        codeVue.text = "Expiré"
                        aide.text = "Le code a expiré : ferme et recommence."
                    }
                }
                return@Thread
            }
            // Reached when the code request failed or returned no body; the dialog closes with a
            // toast unless already cancelled.
            principal.post {
                if (actif) {
                    dlg.dismiss()
                    Toast.makeText(a, "Serveur injoignable", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /**
     * Dessine un QR à partir de ses lignes binaires ('1' = module noir), avec une
     * marge de 4 modules.
     */
    fun imageQr(lignes: JSONArray): Bitmap? {
        // The row count sets the size; no rows means no bitmap.
        val n = lignes.length()
        if (n == 0) return null
        val px = 10; val marge = 4
        // Each module is 10 px, plus a 4-module margin on each side. For example, 21 rows give (21
        // + 8) × 10 = 290 px per side.
        val cote = (n + 2 * marge) * px
        val bmp = Bitmap.createBitmap(cote, cote, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp); canvas.drawColor(Color.WHITE)
        val noir = Paint().apply { color = Color.BLACK }
        for (y in 0 until n) { val l = lignes.optString(y)
            // Only '1' characters are painted; any other character stays white. The bitmap size
            // comes from the row count, so square grids are expected.
            for (x in l.indices) if (l[x] == '1')
                canvas.drawRect(((x + marge) * px).toFloat(), ((y + marge) * px).toFloat(),
                    ((x + marge + 1) * px).toFloat(), ((y + marge + 1) * px).toFloat(), noir)
        }
        return bmp
    }

    /** Appairage côté TÉLÉPHONE : l'utilisateur saisit le code lu sur la TV. */
    fun validerAppairage(a: AppCompatActivity, codeConnu: String? = null) {
        // Linking a TV requires this phone to be signed in; otherwise only a toast is shown.
        if (!Identification.aJeton(a)) {
            Toast.makeText(a, "Connecte-toi d'abord à ton compte sur ce téléphone", Toast.LENGTH_LONG).show(); return
        }
        // A code already known, such as one from a scanned QR, skips the input dialog.
        if (codeConnu != null) { valider(a, codeConnu); return }
        val champ = EditText(a).apply {
            // Numeric keyboard for the code the TV shows.
            inputType = InputType.TYPE_CLASS_NUMBER; hint = "Code à 6 chiffres affiché sur la TV"
            textSize = 22f; gravity = Gravity.CENTER
        }
        Dialogue(a).setTitle("📺  Connecter une TV")
            .setMessage("Sur la TV : HubMédia > « Se connecter avec mon téléphone ». Tape le code affiché :")
            .setView(LinearLayout(a).apply { setPadding(60, 10, 60, 0); addView(champ, LinearLayout.LayoutParams(-1, -2)) })
            .setPositiveButton("Valider") { _, _ -> valider(a, champ.text.toString().trim()) }
            .setNegativeButton("Annuler", null).show()
    }

    /**
     * Validates in two calls. The first sends the code with "verifier" true, and its "nom" fills a
     * confirmation dialog. Only "Connecter" sends the same code without that flag.
     */
    private fun valider(a: AppCompatActivity, code: String) {
        Thread {
            val (c, r) = Identification.appelDirect(a, "plus/appairage/valider",
                JSONObject().put("code", code).put("verifier", true))
            principal.post {
                // Any non-200 code shows the server's "erreur" text, or "Code inconnu" when it is
                // missing or blank.
                if (c != 200) { Toast.makeText(a, r?.optString("erreur")?.takeIf { it.isNotBlank() } ?: "Code inconnu", Toast.LENGTH_LONG).show(); return@post }
                Dialogue(a).setTitle("📺  Connecter « ${r?.optString("nom")} » ?")
                    .setMessage("Cette TV sera connectée à ton compte ${Identification.email(a)}.")
                    .setPositiveButton("Connecter") { _, _ ->
                        Thread {
                            // The confirming call runs on its own thread; its result is reported
                            // on the main thread.
                            val (c2, r2) = Identification.appelDirect(a, "plus/appairage/valider", JSONObject().put("code", code))
                            principal.post {
                                // A successful link is recorded with `Activite.noter` under "tv"
                                // before the success toast.
                                if (c2 == 200) Activite.noter(a, "tv", "TV connectée : ${r2?.optString("nom")}")
                                Toast.makeText(a, if (c2 == 200) "✅ TV connectée" else (r2?.optString("erreur")?.takeIf { it.isNotBlank() } ?: "Échec"), Toast.LENGTH_LONG).show()
                            }
                        }.start()
                    }
                    .setNegativeButton("Annuler", null).show()
            }
        }.start()
    }

    // ===== Options du menu Compte (gérées dans Télécommande) =====
    private val OPTIONS = listOf(
        "telecommande" to "Télécommande",
        "connecter" to "Connecter une TV (code ou QR)",
        "pilotable" to "Cet appareil peut être piloté"
    )
    /**
     * Exposes the three options as menu entries under the "TV et télécommande" group, keyed
     * "tele." plus the option id.
     */
    fun catalogue() = OPTIONS.map { OptionsMenus.Entree("TV et télécommande", "tele.${it.first}", it.second) }

    /**
     * Builds the TV menu as label and action pairs, swaps locked entries for a lock label and the
     * refusal path, then shows the list.
     */
    fun menu(a: AppCompatActivity) {
        val p = a.getSharedPreferences("affichage", Context.MODE_PRIVATE)
        // Read once when the menu opens; the toggle action below uses this captured value.
        val pilotable = p.getBoolean("pilotable", false)
        val actions = mutableListOf<Pair<String, () -> Unit>>()
        actions.add("🎮  Télécommande" to { ouvrirTelecommande(a) })
        actions.add("📺  Connecter une TV (code ou QR)" to { validerAppairage(a) })
        // Une TV est toujours pilotable : l'option ne concerne que téléphones et tablettes.
        if (Habillage.typeAppareil(a) != "tv") {
            actions.add(
                (if (pilotable) "✅  Cet appareil peut être piloté : oui" else "⬜  Cet appareil peut être piloté : non")
                to {
                    // Stores the opposite value, stops any running loop by bumping the generation,
                    // and restarts listening only when the option was just turned on.
                    p.edit().putBoolean("pilotable", !pilotable).apply()
                    // On démarre/arrête l'écoute tout de suite : sans ça, l'option ne
                    // prendrait effet qu'à la prochaine ouverture de l'app.
                    ecoute = false; filEcoute++
                    if (!pilotable) demarrerEcoute(a.applicationContext) // s'il vient de s'allumer
                    // The message depends on the old value: false means it was just enabled.
                    Toast.makeText(a, if (!pilotable) "Cet appareil reçoit maintenant les vidéos et la télécommande" else "Désactivé", Toast.LENGTH_SHORT).show()
                }
            )
        }
        // The label shows the current effective name, the saved one or the built one.
        actions.add("✏️  Nom de cet appareil : " + nomAppareil(a) to {
            // Saving trims to at most 40 characters; a blank entry stores null, which brings back
            // the automatic name.
            val champ = EditText(a).apply { setText(nomAppareil(a)); setSingleLine(true) }
            Dialogue(a).setTitle("Nom de cet appareil")
                .setView(LinearLayout(a).apply { setPadding(60, 10, 60, 0); addView(champ, LinearLayout.LayoutParams(-1, -2)) })
                .setPositiveButton("OK") { _, _ -> p.edit().putString("nom_ecran", champ.text.toString().trim().take(40).ifBlank { null }).apply() }
                .setNegativeButton("Annuler", null).show() // vide = nom automatique
        })
        // Verrous : clic → formulaire de déblocage
        val affiche = actions.map { (lib, act) ->
            val cle = clePourLibelle(lib)
            // `clePourLibelle` finds the option key from the label text. The rename entry matches
            // no key and is never locked.
            if (cle != null && OptionsMenus.bloquee(a, cle))
                ("🔒  ${lib.substringAfter("  ").substringBefore(" :")}") to {
                    // Every key `clePourLibelle` can return exists in OPTIONS, so this lookup
                    // finds a match.
                    val opt = OPTIONS.first { "tele.${it.first}" == cle }
                    // A locked entry opens the refusal flow with the option's display name instead
                    // of running its action.
                    OptionsMenus.refuser(a, opt.second, null)
                }
            else lib to act
        }
        // The clicked index maps straight into `affiche`, whose order matches the labels.
        Dialogue(a).setTitle("📺  TV et télécommande")
            .setItems(affiche.map { it.first }.toTypedArray()) { _, w -> affiche[w].second() }
            .setNegativeButton("Fermer", null).show()
    }

    /**
     * Matches a menu label to an option key by substring, tested in this order; any label without
     * these words, such as the rename entry, gets null.
     */
    private fun clePourLibelle(lib: String): String? = when {
        lib.contains("Télécommande") -> "tele.telecommande"
        lib.contains("Connecter une TV") -> "tele.connecter"
        lib.contains("peut être piloté") -> "tele.pilotable"
        else -> null
    }
}
