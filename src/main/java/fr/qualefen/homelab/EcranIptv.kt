/*
 * Builds the TV screen as a dialog with two tabs: server-provided lists fetched through the
 * authenticated "iptv/listes" call, and the user's own M3U or Xtream Codes accounts kept through
 * Iptv. Each call to afficher rebuilds the whole dialog. It saves the chosen tab in the "iptv"
 * preferences, fills a vertical box with cards made by carte, and shows the dialog last, so that
 * click handlers can reach it through a lateinit reference. Moving between views always dismisses
 * the current dialog and opens a new one rather than updating views in place. Every path that
 * starts playback goes through ouvrirCompte.
 */
package fr.qualefen.homelab

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Onglet « Télévision » en deux parties :
 *
 *  - **Proposées par HubMédia** : les listes envoyées par le serveur selon ton offre.
 *    Rien à saisir — on touche et ça lance la lecture.
 *  - **Mon abonnement** : l'abonnement IPTV que tu as pris chez ton fournisseur (liste M3U
 *    ou compte Xtream Codes), saisi une fois, mémorisé sur ce téléphone.
 *
 * La lecture reste gérée par [Iptv] / [IptvActivity].
 */
class EcranIptv(private val activity: AppCompatActivity) {

    private val bleu = Color.parseColor("#14174A")
    private val gris = Color.parseColor("#5A6385")
    /**
     * Converts dp to pixels and truncates the result, so at density 2.75 dp(14) gives 38 (from
     * 38.5).
     */
    private fun dp(v: Int) = (v * activity.resources.displayMetrics.density).toInt()
    private fun toast(t: String) = Toast.makeText(activity, t, Toast.LENGTH_LONG).show()

    /**
     * Color.parseColor throws on a malformed string, so callers pass only literal hex constants.
     */
    private fun fond(c: String, r: Int = 12) = GradientDrawable().apply {
        cornerRadius = dp(r).toFloat(); setColor(Color.parseColor(c))
    }

    /** Ligne cliquable commune aux deux parties. */
    private fun carte(titre: String, detail: String, couleur: String,
                      clic: () -> Unit, longClic: (() -> Unit)? = null): LinearLayout {
        return LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(14), dp(12), dp(12), dp(12)); minimumHeight = dp(64)
            background = fond(couleur, 16); isFocusable = true; isClickable = true
            // Petit emoji en tête (ou 📺 s'il n'y en a pas en début de libellé).
            val e = titre.substringBefore("  ", "").ifBlank { "📺" }
            addView(TextView(activity).apply {
                text = e; textSize = 20f; gravity = Gravity.CENTER
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.WHITE) }
            }, LinearLayout.LayoutParams(dp(42), dp(42)))
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL; setPadding(dp(12), 0, dp(6), 0)
                addView(TextView(activity).apply {
                    // substringAfter has no fallback here, so a title without the two-space
                    // separator is shown whole.
                    text = titre.substringAfter("  "); textSize = 16f
                    setTypeface(null, Typeface.BOLD); setTextColor(bleu)
                })
                // A blank detail adds no second line, which keeps the title vertically centred on
                // its own.
                if (detail.isNotBlank()) addView(TextView(activity).apply {
                    text = detail; textSize = 12f; setTextColor(gris); maxLines = 2
                })
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(TextView(activity).apply { text = "›"; textSize = 24f; setTextColor(gris) })
            setOnClickListener { clic() }
            // Returning true consumes the long press, so a normal click does not also fire
            // afterwards.
            if (longClic != null) setOnLongClickListener { longClic(); true }
        }
    }

    /**
     * Returns a new instance on every call because each child view needs its own LayoutParams.
     */
    private fun params() = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply { bottomMargin = dp(8) }

    /**
     * [onglet] choisi dans un sélecteur (Proposées par HubMédia / Mon abonnement).
     * On ne garde qu'un onglet à la fois pour ne pas afficher tout en même temps.
     */
    fun afficher(onglet: String = activity.getSharedPreferences("iptv", Activity.MODE_PRIVATE)
        .getString("onglet", "serveur") ?: "serveur") {
        // Writing the tab back means a later afficher() with no argument reopens the tab last
        // shown.
        activity.getSharedPreferences("iptv", Activity.MODE_PRIVATE)
            .edit().putString("onglet", onglet).apply()

        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(4), dp(16), dp(8))
        }
        // Sélecteur d'onglets.
        lateinit var dlg: androidx.appcompat.app.AlertDialog
        // The click handlers use dlg, which is assigned only when the dialog is shown at the end
        // of afficher. Handlers run only after that, so the lateinit is always set by then.
        fun choix(nom: String, cle: String) = TextView(activity).apply {
            text = nom; textSize = 14f; gravity = Gravity.CENTER
            setTypeface(null, if (onglet == cle) Typeface.BOLD else Typeface.NORMAL)
            setTextColor(if (onglet == cle) Color.WHITE else bleu)
            setPadding(dp(10), dp(10), dp(10), dp(10))
            background = GradientDrawable().apply {
                cornerRadius = dp(20).toFloat()
                setColor(if (onglet == cle) bleu else Color.parseColor("#EEF1FA"))
            }
            isFocusable = true; isClickable = true
            // Tapping the active tab does nothing. Tapping the other tab closes this dialog and
            // rebuilds everything for the new key.
            setOnClickListener { if (onglet != cle) { dlg.dismiss(); afficher(cle) } }
        }
        box.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(choix("📡  Proposées par HubMédia", "serveur"),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(choix("➕  Mon abonnement", "perso"),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginStart = dp(8)
                })
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(12) })

        // Only "serveur" selects this branch. "perso" or any other stored value falls through to
        // the personal-accounts branch.
        if (onglet == "serveur") {
            box.addView(TextView(activity).apply {
                text = "Les chaînes préparées pour ton offre. Rien à saisir : touche une liste pour la regarder."
                textSize = 13f; setTextColor(gris); setPadding(dp(2), 0, 0, dp(8))
            })
            val liste = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            liste.addView(TextView(activity).apply {
                text = "Chargement…"; setTextColor(Color.GRAY); setPadding(dp(2), 0, 0, dp(8))
            })
            box.addView(liste)
            // With no token, the "Chargement…" placeholder is removed and the list stays empty,
            // with no message and no network call.
            if (!Identification.aJeton(activity)) { liste.removeAllViews() } else
            Identification.appel(activity, "iptv/listes", JSONObject()) { code, rep ->
                liste.removeAllViews(); val ls: JSONArray? = rep?.optJSONArray("listes")
                // A 200 reply with an empty or missing "listes", or a 404, counts as "nothing
                // offered". Any other code, such as 500, shows the unreachable-server message.
                if (code != 200 || ls == null || ls.length() == 0) {
                    liste.addView(TextView(activity).apply {
                        text = if (code == 200 || code == 404)
                            "Aucune liste proposée pour ton offre pour l'instant.\n\nTu peux ajouter ton propre abonnement dans « Mon abonnement »."
                        else "Listes indisponibles pour l'instant (serveur injoignable)."
                        setTextColor(Color.GRAY); setPadding(dp(2), 0, 0, dp(8))
                    })
                    return@appel
                }
                for (i in 0 until ls.length()) {
                    val o = ls.getJSONObject(i)
                    // Server lists get the id "srv-" plus the server id. optInt returns 0 when
                    // "id" is absent, which gives "srv-0".
                    val c = CompteIptv("srv-" + o.optInt("id"), o.optString("nom"),
                        o.optString("type"), o.optString("url"),
                        o.optString("utilisateur"), o.optString("mdp"))
                    // Stored entries with the same id that are no longer equal to c are removed
                    // first. c is then saved only if no equal copy remains, so a changed server
                    // list replaces its stale copy and repeated taps do not store duplicates.
                    liste.addView(carte("⭐  ${c.nom}", "Proposée par HubMédia", "#FFF4D6",
                        clic = { Iptv.comptes(activity).filter { it.id == c.id && it != c }
                            .forEach { Iptv.retirer(activity, it.id) }
                            if (Iptv.comptes(activity).none { it == c }) Iptv.enregistrer(activity, c)
                            dlg.dismiss(); ouvrirCompte(c, forcer = false) },
                        longClic = { dlg.dismiss(); ouvrirCompte(c, forcer = true) }
                    ), params())
                }
            }
        } else {
            // Mon abonnement : liste persistée + ajout.
            val comptes = Iptv.comptes(activity).filter { !it.id.startsWith("srv-") }
            box.addView(TextView(activity).apply {
                text = if (comptes.isEmpty())
                    "Ajoute l'abonnement IPTV que tu as pris chez ton fournisseur : l'adresse d'une liste M3U, ou les identifiants Xtream Codes qu'il t'a donnés. Ils restent sur ce téléphone.\n\nN'utilise que des abonnements légaux."
                else "Touche un abonnement pour le regarder. Appui long : recharger, modifier ou supprimer."
                textSize = 13f; setTextColor(gris); setPadding(dp(2), 0, 0, dp(10))
            })
            // Any type other than "xtream" is described as an M3U list.
            for (c in comptes) box.addView(carte("📡  ${c.nom}",
                if (c.type == "xtream") "Xtream Codes · ${c.url}" else "Liste M3U", "#EEF1FA",
                clic = { dlg.dismiss(); ouvrirCompte(c, forcer = false) },
                longClic = {
                    Dialogue(activity).setTitle(c.nom)
                        .setItems(arrayOf("🔄  Recharger la liste des chaînes", "✏️  Modifier", "🗑  Supprimer")) { _, w ->
                            when (w) { 0 -> { dlg.dismiss(); ouvrirCompte(c, forcer = true) }
                                1 -> { dlg.dismiss(); formulaire(c) }
                                else -> { Iptv.retirer(activity, c.id); dlg.dismiss(); afficher("perso") } }
                        }.setNegativeButton("Fermer", null).show()
                }
            ), params())
            // Passing null to formulaire opens an empty form that creates a new account.
            box.addView(carte("＋  Ajouter mon abonnement", "Liste M3U ou Xtream Codes", "#F2F4FA",
                clic = { dlg.dismiss(); formulaire(null) }), params())
        }

        // Lecteur choisi, modifiable (valable pour les deux onglets).
        box.addView(TextView(activity).apply {
            // The line under both tabs shows the current player choice. After a new choice, the
            // callback reopens the same tab.
            text = "Lecture : ${Lecture.nomChoix(activity)} · changer"; textSize = 12f
            setTextColor(gris); gravity = Gravity.CENTER
            setPadding(0, dp(14), 0, dp(4)); isFocusable = true; isClickable = true
            setOnClickListener { dlg.dismiss(); Lecture.choisir(activity) { afficher(onglet) } }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT))

        // Assigning dlg here, after the box is complete, satisfies the lateinit used by every
        // handler above.
        dlg = Dialogue(activity).setTitle("📺  Télévision")
            .setView(ScrollView(activity).apply { addView(box) })
            .setNegativeButton("Fermer", null).show()
    }

    /** Formulaire d'ajout / édition d'un abonnement personnel (M3U ou Xtream). */
    private fun formulaire(existant: CompteIptv?) {
        // type is mutable because the radio buttons change it and the save handler reads it later.
        // New accounts default to "m3u".
        var type = existant?.type ?: "m3u"
        val nom = EditText(activity).apply { hint = "Nom (ex. Mon abonnement)"; setText(existant?.nom ?: ""); inputType = InputType.TYPE_CLASS_TEXT }
        val url = EditText(activity).apply { setText(existant?.url ?: ""); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI }
        val util = EditText(activity).apply { hint = "Identifiant"; setText(existant?.utilisateur ?: ""); inputType = InputType.TYPE_CLASS_TEXT }
        val mdp = EditText(activity).apply { hint = "Mot de passe"; setText(existant?.mdp ?: ""); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        // Shows the username and password fields only for Xtream and adapts the address hint. It
        // is called once before display so the first view matches the type.
        fun majChamps() {
            url.hint = if (type == "xtream") "Adresse du serveur (ex. http://fournisseur.tv:8080)" else "Adresse de la liste M3U (http…)"
            util.visibility = if (type == "xtream") View.VISIBLE else View.GONE
            mdp.visibility = util.visibility
        }
        val groupe = RadioGroup(activity).apply {
            orientation = RadioGroup.HORIZONTAL
            for ((v, lib) in listOf("m3u" to "Liste M3U", "xtream" to "Xtream Codes")) {
                addView(RadioButton(activity).apply {
                    // Each button gets a generated id because RadioGroup tracks the checked button
                    // by id. Without distinct ids, choosing one would not uncheck the other.
                    id = View.generateViewId(); text = lib; isChecked = v == type
                    setOnClickListener { type = v; majChamps() }
                })
            }
        }
        majChamps()
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(6), dp(20), 0)
            addView(groupe); addView(nom); addView(url); addView(util); addView(mdp)
            addView(TextView(activity).apply {
                text = "Les identifiants restent sur ce téléphone. N'utilise que des abonnements légaux."
                textSize = 12f; setTextColor(Color.GRAY); setPadding(0, dp(8), 0, 0)
            })
        }
        // The positive button gets a null listener here and a real one after show(). The default
        // handler would close the dialog even when validation fails, and getButton has no button
        // before show(). "Retour" reopens the TV screen on the saved tab.
        val dlg = Dialogue(activity)
            .setTitle(if (existant == null) "Ajouter un compte IPTV" else "Modifier « ${existant.nom} »")
            .setView(ScrollView(activity).apply { addView(box) })
            .setPositiveButton("Enregistrer", null)
            .setNegativeButton("Retour") { _, _ -> afficher() }.show()

        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            var adresse = url.text.toString().trim()
            if (adresse.isEmpty()) { url.error = "Adresse obligatoire"; return@setOnClickListener }
            if (!adresse.contains("://")) adresse = "http://$adresse"
            // Only the username is required for Xtream. An empty password is accepted, and the
            // password is saved without trimming.
            if (type == "xtream" && util.text.isBlank()) { util.error = "Identifiant obligatoire"; return@setOnClickListener }
            // Editing keeps the existing id so the save replaces that account. A new account gets
            // the first eight characters of a random UUID. A blank name falls back to the URL
            // host, or to "IPTV" when no host can be parsed.
            val c = CompteIptv(existant?.id ?: UUID.randomUUID().toString().take(8),
                nom.text.toString().trim().ifBlank { Uri.parse(adresse).host ?: "IPTV" },
                type, adresse, util.text.toString().trim(), mdp.text.toString())
            // A newly saved or edited account is opened with forcer=true.
            Iptv.enregistrer(activity, c); dlg.dismiss(); ouvrirCompte(c, forcer = true)
        }
    }

    /** Ouvre la liste d'un compte dans IptvActivity. */
    private fun ouvrirCompte(c: CompteIptv, forcer: Boolean) {
        // The chosen account id is recorded through Iptv before the player activity starts.
        Iptv.choisirCompte(activity, c.id)
        activity.startActivity(Intent(activity, IptvActivity::class.java).putExtra("forcer", forcer))
        // When called from inside IptvActivity, the current instance is finished so the new one
        // replaces it instead of stacking on top.
        if (activity is IptvActivity) activity.finish()
    }
}
