package fr.qualefen.homelab

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import java.util.WeakHashMap

/**
 * Mode jour / nuit + type d'appareil + harmonisation des pop-up, avec 3 thèmes distincts :
 *
 *  • FONCÉ  — « nuit dorée » : fond marine + accent doré.
 *  • CLAIR  — fond presque blanc + accent bleu.
 *  • CONTRASTE — noir et blanc + accent jaune vif. Prioritaire sur FONCÉ/CLAIR.
 *
 * Réglage « theme » : auto (selon l'heure), clair ou fonce.
 */
object Habillage {

    /**
     * Les couleurs d'un thème. Les écrans lisent cette palette et dessinent avec ;
     * changer de thème change les valeurs d'un coup partout.
     */
    class Palette(
        /** Fond de la page. */
        val fond: Int,
        /** Carte / zone principale. */
        val surface: Int,
        /** Carte posée dessus (plus visible). */
        val surface2: Int,
        /** Contours, séparateurs, structure. */
        val bordure: Int,
        /** La couleur de l'action principale. */
        val accent: Int,
        /** Texte/icône tenu sur un bouton de l'accent. */
        val surAccent: Int,
        /** Texte principal. */
        val texte: Int,
        /** Texte secondaire. */
        val doux: Int
    )

    /** Nuit dorée — fond marine, accent doré. */
    val NUIT_DOREE = Palette(
        Color.parseColor("#0B0D26"), Color.parseColor("#14174A"),
        Color.parseColor("#181B4D"), Color.parseColor("#3A3F7A"),
        Color.parseColor("#E8B84A"), Color.parseColor("#14174A"),
        Color.parseColor("#ECEEF8"), Color.parseColor("#A9AED0")
    )

    /** Clair — fond presque blanc, accent bleu. */
    val CLAIR_NET = Palette(
        Color.parseColor("#EEF2F8"), Color.WHITE, Color.WHITE,
        Color.parseColor("#D5DCEA"),
        Color.parseColor("#2457F5"),          // accent bleu sur fond blanc
        Color.WHITE,
        Color.parseColor("#0F1729"), Color.parseColor("#5B6680")
    )

    /** Contraste fort — N&B + accent jaune vif, pour la lisibilité maximale. */
    val CONTRASTE = Palette(
        Color.BLACK, Color.parseColor("#111111"), Color.parseColor("#1A1A1A"),
        Color.WHITE, Color.parseColor("#FFD400"), Color.BLACK,
        Color.WHITE, Color.parseColor("#E6E6E6")
    )

    /** Nuit ou jour selon le réglage utilisateur : AUTO / SOMBRE / CLAIR (contraste = nuit). */
    fun modeNuit(ctx: Context): Int {
        /**
         * High contrast wins over the saved "theme" choice and always forces night mode, whatever
         * the hour.
         */
        if (Accessibilite.contraste(ctx)) return AppCompatDelegate.MODE_NIGHT_YES
        return when (ctx.getSharedPreferences("affichage", Context.MODE_PRIVATE)
            .getString("theme", "auto")) {
            "clair" -> AppCompatDelegate.MODE_NIGHT_NO
            "fonce" -> AppCompatDelegate.MODE_NIGHT_YES
            else    -> if (nuit()) AppCompatDelegate.MODE_NIGHT_YES
                       else AppCompatDelegate.MODE_NIGHT_NO   // auto : jour = CLAIR NET
        }
    }

    /** Nuit définie à la main : de 20h à 7h. */
    fun nuit(): Boolean {
        // This is local device time. Night is 20:00 to 06:59 because 20 is included and 7 is not.
        val h = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
        return h < 7 || h >= 20
    }

    /** Thème foncé : en contraste fort, si « fonce » est choisi, ou la nuit en auto. */
    fun fonce(ctx: Context): Boolean {
        if (Accessibilite.contraste(ctx)) return true
        return when (ctx.getSharedPreferences("affichage", Context.MODE_PRIVATE)
            .getString("theme", "auto")) {
            "clair" -> false
            "fonce" -> true
            else    -> nuit()
        }
    }

    /** La palette qui correspond au thème choisi. Les écrans qui peignent leurs
     *  couleurs à la main la lisent via ici — une seule question pour tout le monde. */
    fun palette(ctx: Context): Palette = when {
        Accessibilite.contraste(ctx) -> CONTRASTE
        fonce(ctx) -> NUIT_DOREE
        else -> CLAIR_NET
    }

    /** Style des pop-up : foncé si le thème est foncé, clair sinon. */
    fun styleDialogue(ctx: Context): Int = when {
        fonce(ctx) -> R.style.HomeLab_Dialogue_Fonce
        else -> R.style.HomeLab_Dialogue_Clair
    }

    /** Bascule l'app vers le mode jour/nuit voulu, s'il a changé. */
    fun appliquer(ctx: Context) {
        val cible = modeNuit(ctx)
        // Only set the mode when it differs. Setting it can recreate running activities, and
        // calling this on every screen start would otherwise risk repeated recreation.
        if (AppCompatDelegate.getDefaultNightMode() != cible) {
            AppCompatDelegate.setDefaultNightMode(cible)
        }
    }

    // ── Typage de l'appareil ──────────────────────────────────────────────
    // Détecté une fois, puis retenu dans le réglage « appareil ».

    /** telephone | tablette | tv */
    fun typeAppareil(ctx: Context): String {
        val prefs = ctx.getSharedPreferences("affichage", Context.MODE_PRIVATE)
        // Once a type is stored, it is returned for good. Later configuration changes never cause
        // a new detection.
        prefs.getString("appareil", null)?.let { return it }

        val pm = ctx.packageManager
        // The TV test comes first so that a large TV screen is not classified as a tablet by the
        // width rule.
        val type = when {
            (ctx.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
                Configuration.UI_MODE_TYPE_TELEVISION ||
            pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) -> "tv"
            // À partir de 600 dp de plus petite largeur, c'est une tablette.
            ctx.resources.configuration.smallestScreenWidthDp >= 600 -> "tablette"
            else -> "telephone"
        }
        // apply() writes in the background. The value is returned right away, and the next call
        // reads it from the in-memory cache.
        prefs.edit().putString("appareil", type).apply()
        return type
    }

    fun nomAppareil(type: String): String = when (type) {
        "tv" -> "Télévision"; "tablette" -> "Tablette"; else -> "Téléphone"
    }

    /**
     * Sur la télévision, le clavier ne s'ouvre pas au focus, seulement quand
     * l'utilisateur clique sur le champ. Sur téléphone/tablette, rien ne change.
     */
    fun clavierSurDemande(champ: EditText) {
        if (typeAppareil(champ.context) != "tv") return
        // Without this, focusing the field with the remote would already pop up the keyboard. It
        // now opens only through the click listener.
        champ.showSoftInputOnFocus = false
        champ.setOnClickListener { v ->
            (v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .showSoftInput(v, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    // ── Où est le focus : pour une télécommande, c'est LE sujet ──────────
    // On souligne LA case active d'un contour net, partout (écran entier, pupitre,
    // boîtes de dialogue). Les contrôles n'ont rien à faire : tout se branche ici.

    /** Vue qui porte actuellement le cadre de focus. */
    private var cadre: View? = null
    /**
     * Weak keys let detached views be collected. The stored value may be null when the view had no
     * foreground, and restoring null then clears the frame.
     */
    private val anciensPremiersPlans = WeakHashMap<View, android.graphics.drawable.Drawable?>()

    /** Surligne la case active dans [racine]. À appeler une fois sur l'écran, la boîte
     *  de dialogue ou la fenêtre entière. */
    fun surlignerFocus(racine: View) {
        val dens = racine.resources.displayMetrics.density
        // En contraste fort : contour plus large.
        val epaisseur = if (Accessibilite.contraste(racine.context)) 7 else 4

        // The frame state lives in this singleton and is shared by every root. Each call adds
        // listeners that are never removed.
        racine.viewTreeObserver.addOnGlobalFocusChangeListener { _, neuf ->
            enlever()
            // The previous frame is removed before this check, so it also disappears when focus is
            // lost or the device is in touch mode.
            if (neuf == null || neuf.isInTouchMode) return@addOnGlobalFocusChangeListener
            // On garde l'ancien premier plan pour le remettre quand le focus part.
            anciensPremiersPlans[neuf] = neuf.foreground
            neuf.foreground = android.graphics.drawable.GradientDrawable().apply {
                // Sizes are in dp. At density 2.0, the radius is 24 px and the stroke is 8 px, or
                // 14 px in high contrast.
                cornerRadius = 12 * dens
                setStroke((epaisseur * dens).toInt(), Color.parseColor("#FFEA00"))
                // Alpha 40/255 is about a 16 % translucent fill, so the content stays readable
                // under the frame.
                setColor(Color.argb(40, 255, 234, 0))
            }
            cadre = neuf
        }
        // Au tactile, on n'impose pas de cadre qui traînerait.
        racine.viewTreeObserver.addOnTouchModeChangeListener { tactile ->
            if (tactile) enlever()
        }
    }

    private fun enlever() {
        val dernier = cadre ?: return
        // remove() gives back the saved foreground and also drops the entry, so it cannot be
        // restored twice.
        dernier.foreground = anciensPremiersPlans.remove(dernier)
        cadre = null
    }

    // ── Pop-up : clair/sombre propre + couleur de texte harmonisée ────────

    /**
     * Détecte si la pop-up est sombre, puis parcourt les vues et fixe une couleur
     * de texte saine : CLAIR si fond sombre, SOMBRE si fond clair.
     *
     * Le parcours se fait sur l'arborescence COMPLÈTE de la fenêtre (décor) et pas
     * seulement sur le contenu de la boîte, pour atteindre aussi les boutons
     * d'action (OK / Annuler).
     */
    fun suivre(d: AlertDialog) {
        val fenetre = d.window ?: return
        val decor = fenetre.decorView ?: return
        // Au changement de focus, le cadre jaune suit — y compris dans la boîte.
        surlignerFocus(decor)
        // This runs on every layout pass for the dialog's lifetime. Each recolouring leaves its
        // own output untouched on a later pass, so repeated passes do not drift.
        decor.viewTreeObserver.addOnGlobalLayoutListener(
            object : android.view.ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Traduction PUIS couleur, sur tout le décor.
                    try { Langue.traduire(decor) } catch (_: Exception) {}
                    // La teinte suit la fenêtre RÉELLE : texte clair → fenêtre sombre.
                    try {
                        // The root starts with "background assumed" set to true. Child views
                        // without their own opaque background inherit it.
                        if (fenetreFoncee(d)) parcourir(decor, true) else parcourirClair(decor, true)
                    } catch (_: Exception) {}
                }
            }
        )
    }

    private fun fenetreFoncee(d: AlertDialog): Boolean {
        // Light primary text in the dialog theme means a dark window. A missing attribute defaults
        // to black and is read as a light window. recycle() in finally always frees the array.
        val ta = d.context.obtainStyledAttributes(intArrayOf(android.R.attr.textColorPrimary))
        return try { luminance(ta.getColor(0, Color.BLACK)) > 0.6 } finally { ta.recycle() }
    }

    // ── helpers couleur ───────────────────────────────────────────────────
    private fun luminance(c: Int): Double =
        (0.2126 * Color.red(c) + 0.7152 * Color.green(c) + 0.0722 * Color.blue(c)) / 255.0

    /**
     * This is HSV-style saturation, (max − min) / max. For #3A3F7A that gives (122 − 58) / 122 ≈
     * 0.52. Black returns 0 to avoid dividing by zero.
     */
    private fun saturation(c: Int): Double {
        val mx = maxOf(Color.red(c), Color.green(c), Color.blue(c))
        val mn = minOf(Color.red(c), Color.green(c), Color.blue(c))
        return if (mx == 0) 0.0 else (mx - mn).toDouble() / mx
    }

    /** Mélange a vers b selon r (0 = a, 1 = b) ; garde l'alpha de b. */
    private fun melange(a: Int, b: Int, r: Double): Int {
        // Channels are mixed linearly and truncated by toInt(). With r = 0.12, red is 53 × 0.88 +
        // 255 × 0.12 = 77.24 → 77.
        val ra = Color.red(a) * (1 - r) + Color.red(b) * r
        val ga = Color.green(a) * (1 - r) + Color.green(b) * r
        val ba = Color.blue(a) * (1 - r) + Color.blue(b) * r
        return Color.argb(Color.alpha(b), ra.toInt(), ga.toInt(), ba.toInt())
    }

    // ── couleurs du SYSTÈME par défaut sur fond sombre ────────────────────
    // Les fonds clairs et neutres (blanc/gris système) sont assombris vers CARTE ;
    // les textes sombres sont éclaircis.
    private val CARTE = Color.parseColor("#353A52")
    private val TEXTE = Color.parseColor("#E8EAF2")

    private fun fond(c: Int): Int? {
        // Only light, greyish system backgrounds are darkened. The result is 88 % CARTE plus 12 %
        // of the original, with the original alpha kept.
        if (Color.alpha(c) < 40) return null          // quasi-transparent → on laisse
        val clair = luminance(c) > 0.72
        val neutre = saturation(c) < 0.35             // gris système, pas une couleur voulue
        if (clair && neutre) return melange(CARTE, c, 0.12)
        return null
    }

    private fun texte(c: Int): Int? {
        // Text with luminance of at least 0.4 is already readable on a dark background.
        if (luminance(c) >= 0.4) return null          // déjà clair → on laisse
        val vive = saturation(c) > 0.35        // couleur vive → on garde, on éclaircit
        return if (vive) melange(c, Color.WHITE, 0.6) else TEXTE
    }

    // Encres pour le texte sur fond clair : principale et adoucie
    private val ENCRE = Color.parseColor("#14174A")
    private val ENCRE_DOUCE = Color.parseColor("#5A6385")

    /** Couleur de fond de la vue (ColorDrawable ou couleur d'un GradientDrawable), si assez opaque. */
    private fun fondDe(v: View): Int? {
        val bg = v.background
        val c = when (bg) {
            is android.graphics.drawable.GradientDrawable ->
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) bg.color?.defaultColor else null
            is android.graphics.drawable.ColorDrawable -> bg.color
            else -> null
        }
        // Below alpha 40/255, the background is treated as transparent, and the caller falls back
        // to the parent's state.
        return if (c != null && Color.alpha(c) >= 40) c else null
    }

    /** Texte pâle ou coloré clair, non lisible sur fond CLAIR → encre. */
    private fun texteSurClair(c: Int): Int? {
        val l = luminance(c)
        if (Color.alpha(c) < 60) return null          // transparent → on laisse
        if (l < 0.55) return null                     // déjà sombre → on laisse
        val satur = saturation(c)
        return when {
            // A bright hue keeps its tint but moves 55 % toward black. Its luminance then ends
            // below 0.45, under the 0.55 threshold.
            satur > 0.35 -> melange(c, Color.BLACK, 0.55)   // teinte vive, assombrie
            l > 0.7      -> ENCRE                            // très pâle
            else         -> ENCRE_DOUCE                      // gris pâle
        }
    }

    /** Thème CLAIR : sur les fonds clairs, assombrit les textes pâles. */
    fun parcourirClair(v: View, clairDessous: Boolean) {
        val fond = fondDe(v)
        // A view without a readable background inherits whether the area underneath is light.
        val clair = if (fond != null) luminance(fond) > 0.6 else clairDessous
        if (v is TextView && clair) {
            texteSurClair(v.currentTextColor)?.let { v.setTextColor(it) }
            // Hint pâle non lisible sur fond clair.
            val h = v.currentHintTextColor
            // #8A90A8 has luminance of about 0.56, so a later pass leaves it alone.
            if (luminance(h) > 0.7 && Color.alpha(h) >= 60) v.setHintTextColor(Color.parseColor("#8A90A8"))
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) parcourirClair(v.getChildAt(i), clair)
    }

    /**
     * Écrans hors boîte de dialogue : à chaque mise en page, si [fonce] répond non,
     * assombrit les textes illisibles sur fond clair.
     */
    fun suivreEcran(racine: View, fonce: () -> Boolean) {
        racine.viewTreeObserver.addOnGlobalLayoutListener(
            object : android.view.ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    try {
                        // The lambda is called on every layout, so a theme change is picked up
                        // without registering again.
                        if (fonce()) return            // thème foncé → on n'y touche pas
                        // Starting with false means the root is only treated as light if its own
                        // background says so.
                        parcourirClair(racine, false)
                    } catch (_: Exception) {}
                }
            }
        )
    }

    private fun parcourir(v: View, fondSombre: Boolean) {
        var sombre = fondSombre
        val bg = v.background
        if (bg is android.graphics.drawable.GradientDrawable) {
            val c = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) bg.color?.defaultColor else null
            if (c != null) {
                val n = fond(c)
                if (n != null) {                              // clair système → on assombrit
                    bg.mutate()                               // pour ne pas toucher l'état partagé
                    bg.setColor(n)
                    sombre = true
                } else if (Color.alpha(c) >= 40) {
                    // An opaque background that is not light grey is left as it is. Whether it
                    // counts as dark is judged at luminance 0.5.
                    sombre = luminance(c) < 0.5               // fond opaque : sombre s'il est peu lumineux
                }
            }
        } else if (bg is android.graphics.drawable.ColorDrawable) {
            val c = bg.color
            val n = fond(c)
            if (n != null) { v.setBackgroundColor(n); sombre = true }
            else if (Color.alpha(c) >= 40) sombre = luminance(c) < 0.5
        }
        if (v is TextView && sombre) {
            texte(v.currentTextColor)?.let { v.setTextColor(it) }
            // The lightened hint is pulled 40 % toward grey so it stays dimmer than the text
            // itself.
            texte(v.currentHintTextColor)?.let { v.setHintTextColor(melange(it, Color.GRAY, 0.4)) }
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) parcourir(v.getChildAt(i), sombre)
    }
}
