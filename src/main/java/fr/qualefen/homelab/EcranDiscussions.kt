package fr.qualefen.homelab

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.text.util.Linkify
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/** Les salons de discussion du compte : la liste, le fil d'un salon, ses membres. */
class EcranDiscussions(val a: MainActivity) {

    val principal = Handler(Looper.getMainLooper())
    /** Vrai quand le fil se ferme pour ouvrir un lien : il revient quand la page se ferme. */
    var quitterPourLien = false
    /** Le fil ouvert. */
    var dlgFil: AlertDialog? = null

    private fun dp(v: Int) = (v * a.resources.displayMetrics.density).toInt()

    /** Les salons, filtrés par la recherche ; un appui ouvre le fil. */
    fun afficher() {
        if (!Identification.aJeton(a)) {
            Dialogue(a).setTitle("💬  Discussions")
                .setMessage("Connecte-toi pour retrouver tes salons de discussion.")
                .setPositiveButton("OK", null).show()
            return
        }
        appel(a, "plus/discussions/salons") { c, r ->
            if (c != 200) { erreur(a, c, r); return@appel }
            val arr = r?.optJSONArray("salons") ?: JSONArray()
            val salons = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            val p = Habillage.palette(a)
            val recherche = champ(a, "Rechercher un salon")
            val liste = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
            val fermer = Ref.ObjectRef<() -> Unit?>()
            val rendre = Ref.ObjectRef<() -> Unit>()
            rendre.element = {
                liste.removeAllViews()
                val t = recherche.text.toString().trim()
                val l = salons.filter { it.optString("nom").contains(t, ignoreCase = true) }
                if (l.isEmpty()) liste.addView(TextView(a).apply {
                    text = if (salons.isEmpty()) "Aucun salon pour l'instant." else "Aucun salon ne correspond."
                    setTextColor(p.doux); setPadding(0, dp(12), 0, dp(12))
                })
                for (s in l) {
                    val ouvrir = SalonJsonAction(fermer, this, s, s.optInt("id"), s.optString("nom"))
                    val texte = SpannableStringBuilder(s.optString("nom"))
                    texte.setSpan(StyleSpan(Typeface.BOLD), 0, texte.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    s.optString("dernier").takeIf { it.isNotEmpty() }?.let { texte.append("\n").append(it) }
                    liste.addView(TextView(a).apply {
                        text = texte; textSize = 15f; setTextColor(p.texte); maxLines = 3
                        isFocusable = true; isClickable = true
                        setPadding(dp(12), dp(10), dp(12), dp(10))
                        background = GradientDrawable().apply { setColor(p.surface2); cornerRadius = dp(12).toFloat() }
                        setOnClickListener { ouvrir() }
                    }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })
                }
            }
            recherche.addTextChangedListener(RendreTextWatcher(rendre))
            rendre.element()
            val d = Dialogue(a).setTitle("💬  Discussions")
                .setView(avecMarge(a, recherche, ScrollView(a).apply { addView(liste) }))
                .setNegativeButton("Fermer", null).show()
            fermer.element = { d.dismiss() }
        }
    }

    /** Le fil d'un salon : relu toutes les 4 s tant qu'il est ouvert. */
    private fun ouvrirFil(id: Int, titre: String, estAdmin: Boolean) {
        val fil = Ref.ObjectRef<String>().apply { element = id.toString() }
        val ouvert = Ref.BooleanRef().apply { element = true }
        val dernier = Ref.IntRef()
        val admin = Ref.BooleanRef().apply { element = estAdmin }
        val dlg = Ref.ObjectRef<AlertDialog?>()
        val vues = HashMap<Int, TextView>()
        val messages = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        val defile = ScrollView(a).apply { addView(messages) }
        val saisie = champ(a, "Ton message")
        val envoyer = Button(a).apply { text = "Envoyer" }
        val rafraichir = { filCharger(fil, ouvert, this, dernier, admin, dlg, defile, vues, messages) }
        envoyer.setOnClickListener {
            val t = saisie.text.toString().trim()
            if (t.isEmpty()) return@setOnClickListener
            appel(a, "plus/discussions/envoyer", JSONObject().put("fil", fil.element).put("texte", t)) { c, r ->
                if (c == 200) { saisie.setText(""); rafraichir() } else erreur(a, c, r)
            }
        }
        val ligne = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(saisie, LinearLayout.LayoutParams(0, -2, 1f))
            addView(envoyer)
        }
        val boite = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(6), dp(16), 0)
            addView(defile, LinearLayout.LayoutParams(-1, (a.resources.displayMetrics.heightPixels * 0.55).toInt()))
            addView(ligne, LinearLayout.LayoutParams(-1, -2))
        }
        val d = Dialogue(a).setTitle("💬  $titre").setView(boite)
            .setNeutralButton("👥  Membres", null)
            .setNegativeButton("Fermer", null)
            .setOnDismissListener {
                ouvert.element = false
                if (dlgFil === dlg.element) dlgFil = null
                if (quitterPourLien) apresLien { ouvrirFil(id, titre, admin.element) } else afficher()
            }.show()
        dlg.element = d
        dlgFil = d
        // Le bouton des membres ne ferme pas le fil ; il n'est montré qu'à un admin du salon.
        d.getButton(AlertDialog.BUTTON_NEUTRAL)?.apply {
            visibility = if (admin.element) View.VISIBLE else View.GONE
            setOnClickListener { membres(id, titre, rafraichir) }
        }
        FilRelanceRunnable(ouvert, this, fil, dernier, admin, dlg, defile, vues, messages).run()
    }

    /** Rouvre le fil quand la page du lien est refermée. */
    private fun apresLien(rouvrir: () -> Unit) {
        principal.postDelayed(object : Runnable {
            override fun run() {
                if (a.web.isShown) principal.postDelayed(this, 500L)
                else { quitterPourLien = false; rouvrir() }
            }
        }, 500L)
    }

    /** Les membres du salon (pour un admin) ; la liste se rouvre après chaque action. */
    private fun membres(id: Int, titre: String, fin: () -> Unit) {
        val montrer = Ref.ObjectRef<() -> Unit?>()
        montrer.element = {
            appel(a, ROUTE_MEMBRES, JSONObject().put("fil", id.toString()).put("action", "liste")) { c, r ->
                if (c != 200) { erreur(a, c, r); return@appel }
                val pseudos = textes(r?.optJSONArray("membres"))
                val admins = textes(r?.optJSONArray("admins"))
                Dialogue(a).setTitle("👥  Membres · $titre")
                    .setItems(pseudos.map { (if (it in admins) "👑  " else "👤  ") + it }.toTypedArray()) { _, i ->
                        MembresListeAction(montrer, this, pseudos[i], admins, titre, id, fin)()
                    }
                    .setPositiveButton("➕  Ajouter") { _, _ ->
                        val ch = champ(a, "Pseudo")
                        Dialogue(a).setTitle("➕  Ajouter au salon").setView(avecMarge(a, ch))
                            .setPositiveButton("Ajouter") { _, _ ->
                                MembresTextesAction(this, ch.text.toString().trim(), titre, montrer, id, fin)()
                            }
                            .setNegativeButton("Annuler", null).show()
                    }
                    .setNegativeButton("Fermer", null).show()
            }
        }
        montrer.element?.invoke()
    }

    companion object {
        private const val ROUTE_MEMBRES = "plus/discussions/membres"

        private fun textes(arr: JSONArray?): List<String> =
            (0 until (arr?.length() ?: 0)).map { arr!!.optString(it) }

        private fun toast(d: EcranDiscussions, t: String) = Toast.makeText(d.a, t, Toast.LENGTH_SHORT).show()

        /** Ouvre le fil du salon touché (la liste des salons se ferme). */
        fun ouvrirSalon(fermer: Ref.ObjectRef<() -> Unit?>, d: EcranDiscussions, salon: JSONObject,
                        id: Int, titre: String) {
            fermer.element?.invoke()
            d.ouvrirFil(id, titre, salon.optBoolean("admin"))
        }

        /** Lit les nouveaux messages du fil et les ajoute sous les autres. */
        fun filCharger(fil: Ref.ObjectRef<String>, ouvert: Ref.BooleanRef, d: EcranDiscussions, dernier: Ref.IntRef,
                       admin: Ref.BooleanRef, dlg: Ref.ObjectRef<AlertDialog?>, defile: ScrollView,
                       vues: HashMap<Int, TextView>, messages: LinearLayout) {
            val a = d.a
            appel(a, "plus/discussions/messages", JSONObject().put("fil", fil.element).put("depuis", dernier.element)) { c, r ->
                // Une erreur passagère : le tour suivant réessaiera.
                if (!ouvert.element || c != 200 || r == null) return@appel
                val p = Habillage.palette(a)
                val arr = r.optJSONArray("messages") ?: JSONArray()
                var nouveaux = false
                for (i in 0 until arr.length()) {
                    val m = arr.optJSONObject(i) ?: continue
                    val id = m.optInt("id")
                    if (vues.containsKey(id)) continue
                    val brut = m.optString("texte")
                    val videos = VideosYoutube.trouver(brut)
                    // Les liens restants deviennent cliquables dans l'application.
                    val corps = SpannableString(VideosYoutube.sansLiens(brut, videos))
                    Linkify.addLinks(corps, Linkify.WEB_URLS)
                    for (u in corps.getSpans(0, corps.length, URLSpan::class.java)) {
                        val debut = corps.getSpanStart(u); val fin = corps.getSpanEnd(u)
                        corps.removeSpan(u)
                        corps.setSpan(LienCliquableSpan(d, u), debut, fin, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    val texte = SpannableStringBuilder(m.optString("auteur"))
                    texte.setSpan(StyleSpan(Typeface.BOLD), 0, texte.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    texte.append("  ·  ").append(date(m.optLong("date")))
                    if (corps.isNotEmpty()) texte.append("\n").append(corps)
                    val bulle = TextView(a).apply {
                        text = texte; textSize = 15f; setTextColor(p.texte)
                        movementMethod = LinkMovementMethod.getInstance()
                        val dens = a.resources.displayMetrics.density
                        setPadding((12 * dens).toInt(), (8 * dens).toInt(), (12 * dens).toInt(), (8 * dens).toInt())
                        background = GradientDrawable().apply { setColor(p.surface2); cornerRadius = 12 * dens }
                    }
                    messages.addView(bulle, LinearLayout.LayoutParams(-1, -2).apply { topMargin = (6 * a.resources.displayMetrics.density).toInt() })
                    // Les vidéos YouTube en cartes sous la bulle.
                    for (v in videos) messages.addView(VideosYoutube.carte(a, v, Habillage.fonce(a)),
                        LinearLayout.LayoutParams(-2, -2).apply { topMargin = (4 * a.resources.displayMetrics.density).toInt() })
                    vues[id] = bulle
                    if (id > dernier.element) dernier.element = id
                    nouveaux = true
                }
                admin.element = r.optBoolean("admin")
                dlg.element?.getButton(AlertDialog.BUTTON_NEUTRAL)?.visibility = if (admin.element) View.VISIBLE else View.GONE
                if (nouveaux) defile.post { defile.fullScroll(View.FOCUS_DOWN) }
            }
        }

        /** Ouvre les actions sur un membre. */
        fun actionsMembre(montrer: Ref.ObjectRef<() -> Unit?>, d: EcranDiscussions, pseudo: String,
                          admins: List<String>, titre: String, id: Int, fin: () -> Unit) {
            val estAdmin = pseudo in admins
            Dialogue(d.a).setTitle((if (estAdmin) "👑  " else "👤  ") + pseudo)
                .setItems(arrayOf(if (estAdmin) "Retirer le rôle d'admin" else "Nommer admin", "Retirer du salon")) { _, i ->
                    if (i == 0) MembresJsonAction(estAdmin, d, JSONObject().put("pseudo", pseudo), pseudo, montrer, titre, id, fin)()
                    else MembresTexteRefAction(d, pseudo, montrer, titre, id, fin)()
                }
                .setNegativeButton("Retour") { _, _ -> montrer.element?.invoke() }.show()
        }

        /** Nomme admin le membre, ou lui retire ce rôle. */
        fun basculerAdmin(etaitAdmin: Boolean, d: EcranDiscussions, corps: JSONObject, pseudo: String,
                          montrer: Ref.ObjectRef<() -> Unit?>, titre: String, id: Int, fin: () -> Unit) {
            corps.put("fil", id.toString()).put("action", if (etaitAdmin) "retirer_admin" else "admin")
            appel(d.a, ROUTE_MEMBRES, corps) { c, r ->
                if (c != 200) { erreur(d.a, c, r); return@appel }
                toast(d, if (etaitAdmin) "$pseudo n'est plus admin de « $titre »" else "$pseudo est admin de « $titre »")
                fin(); montrer.element?.invoke()
            }
        }

        /** Retire le membre du salon, après confirmation. */
        fun retirerMembre(d: EcranDiscussions, pseudo: String, montrer: Ref.ObjectRef<() -> Unit?>,
                          titre: String, id: Int, fin: () -> Unit) {
            Dialogue(d.a).setTitle("Retirer $pseudo de « $titre » ?")
                .setPositiveButton("Retirer") { _, _ ->
                    val corps = JSONObject().put("fil", id.toString()).put("action", "retirer").put("pseudo", pseudo)
                    appel(d.a, ROUTE_MEMBRES, corps) { c, r ->
                        if (c != 200) { erreur(d.a, c, r); return@appel }
                        toast(d, "$pseudo ne fait plus partie de « $titre »")
                        fin(); montrer.element?.invoke()
                    }
                }
                .setNegativeButton("Annuler", null).show()
        }

        /** Ajoute au salon le compte de ce pseudo. */
        fun ajouterMembre(d: EcranDiscussions, pseudo: String, titre: String, montrer: Ref.ObjectRef<() -> Unit?>,
                          id: Int, fin: () -> Unit) {
            if (pseudo.isEmpty()) { toast(d, "Indique le pseudo à ajouter"); return }
            val corps = JSONObject().put("fil", id.toString()).put("action", "ajouter").put("pseudo", pseudo)
            appel(d.a, ROUTE_MEMBRES, corps) { c, r ->
                if (c != 200) { erreur(d.a, c, r); return@appel }
                toast(d, "$pseudo a rejoint « $titre »")
                fin(); montrer.element?.invoke()
            }
        }
    }
}
