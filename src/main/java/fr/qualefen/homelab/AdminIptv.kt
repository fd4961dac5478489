/*
 * Administers the server's IPTV lists from an admin dialog. Every action posts a JSON body with an
 * "action" field to "admin/iptv/listes" through Identification.appel, and a successful reply
 * carries the whole updated array of lists, which is redrawn. afficher fetches with "liste" and
 * passes the result to dessiner. dessiner builds one card per list plus a card for a new list: a
 * tap opens formulaire, and a long press asks to confirm "supprimer". formulaire sends
 * "enregistrer", adds the id only when editing, and redraws on success or reopens the list on
 * cancel.
 */
package fr.qualefen.homelab

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONArray
import org.json.JSONObject

/**
 * Administration côté app des listes IPTV du serveur (M3U ou Xtream Codes) et des groupes
 * qui y ont droit.
 */
class AdminIptv(private val activity: AppCompatActivity) {
    private val bleu = Color.parseColor("#14174A")
    private val gris = Color.parseColor("#5A6385")

    /**
     * Converts dp to pixels with the screen density, truncating the result; for example, 14 at
     * density 2.0 gives 28 px.
     */
    private fun dp(v: Int) = (v * activity.resources.displayMetrics.density).toInt()

    /**
     * Group keys sent to the server, paired with their display labels. This order sets the
     * checkbox order in the form and the label order in each card's summary.
     */
    private val NOMS = listOf("invite" to "Invité", "gratuit" to "Gratuit", "premium" to "Premium")

    /**
     * On a 200 response with a body, passes the "listes" array to fin, or an empty array if that
     * key is missing. Any other outcome shows a toast and calls fin(null), so every caller must
     * check for null before redrawing.
     */
    private fun appel(corps: JSONObject, fin: (JSONArray?) -> Unit) {
        Identification.appel(activity, "admin/iptv/listes", corps) { code, rep ->
            if (code == 200 && rep != null) {
                fin(rep.optJSONArray("listes") ?: JSONArray())
            } else {
                // A non-blank "erreur" string from the server takes precedence; otherwise code -1
                // and code 404 get their own messages, and any other code is shown as is.
                val msg = rep?.optString("erreur")?.takeIf { it.isNotBlank() }
                    ?: when (code) { -1 -> "Serveur injoignable"; 404 -> "Le serveur n'est pas encore à jour"; else -> "Erreur $code" }
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
                fin(null)
            }
        }
    }

    /**
     * Builds a rounded, clickable card with a bold title and a grey detail line that is added only
     * when not blank. The long-press handler returns true, so a long press does not also trigger
     * the click.
     */
    private fun carte(titre: String, detail: String, fond: String, clic: () -> Unit, longClic: (() -> Unit)? = null): LinearLayout {
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            isFocusable = true; isClickable = true
            setPadding(dp(14), dp(10), dp(14), dp(10))
            background = GradientDrawable().apply { cornerRadius = dp(12).toFloat(); setColor(Color.parseColor(fond)) }
        }
        box.addView(TextView(activity).apply { text = titre; textSize = 15f; setTypeface(null, Typeface.BOLD); setTextColor(bleu) })
        if (detail.isNotBlank()) box.addView(TextView(activity).apply { text = detail; textSize = 12f; setTextColor(gris) })
        box.setOnClickListener { clic() }
        if (longClic != null) box.setOnLongClickListener { longClic(); true }
        return box
    }

    /**
     * When the fetch fails, the error is already toasted and nothing is drawn.
     */
    fun afficher() = appel(JSONObject().put("action", "liste")) { listes -> if (listes != null) dessiner(listes) }

    private fun dessiner(listes: JSONArray) {
        // Declared lateinit because the card lambdas refer to the dialog before it is assigned
        // below; they only run after show().
        lateinit var dialog: AlertDialog
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(4), dp(16), dp(8))
        }
        box.addView(TextView(activity).apply {
            text = "Ces listes apparaissent dans Télévision › « Listes du serveur », pour les groupes choisis. Appui long : supprimer."
            textSize = 13f; setTextColor(gris); setPadding(dp(2), dp(4), 0, dp(10))
        })

        for (i in 0 until listes.length()) {
            val l = listes.getJSONObject(i)
            // A list without a "groupes" array is treated as having no groups.
            val groupes = l.optJSONArray("groupes")?.let { ga -> (0 until ga.length()).map { ga.optString(it) } } ?: emptyList()
            // The summary follows NOMS order and drops unknown keys; for example,
            // ["premium","invite"] gives "Invité, Premium", and an empty list gives "aucun
            // groupe".
            val libGroupes = NOMS.filter { it.first in groupes }.joinToString(", ") { it.second }.ifBlank { "aucun groupe" }
            // A missing "actif" field counts as active, and any type other than "xtream" is
            // labelled as an M3U list.
            val ligne = carte(
                (if (l.optBoolean("actif", true)) "📡  " else "⏸  ") + l.optString("nom"),
                (if (l.optString("type") == "xtream") "Xtream Codes" else "Liste M3U") + " · " + libGroupes,
                "#EEF1FA",
                { dialog.dismiss(); formulaire(l) },
                {
                    Dialogue(activity)
                        .setTitle("Supprimer « ${l.optString("nom")} » ?")
                        .setPositiveButton("Supprimer") { _, _ ->
                            dialog.dismiss()
                            // The list dialog is already dismissed, so a failed deletion leaves
                            // only the error toast on screen.
                            appel(JSONObject().put("action", "supprimer").put("id", l.optInt("id"))) { r -> if (r != null) dessiner(r) }
                        }
                        .setNegativeButton("Annuler", null).show()
                }
            )
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
            box.addView(ligne, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
        }
        box.addView(carte("＋  Nouvelle liste", "M3U ou Xtream Codes, et les groupes qui y ont droit", "#F2F4FA",
            { dialog.dismiss(); formulaire(null) }), LinearLayout.LayoutParams(-1, -2))

        dialog = Dialogue(activity)
            .setTitle("📡  Listes IPTV")
            .setView(ScrollView(activity).apply { addView(box) })
            .setNegativeButton("Fermer", null).show()
    }

    private fun formulaire(l: JSONObject?) {
        // Defaults to "xtream" for a new list or a blank type. This var is changed by the radio
        // listeners and read when saving.
        var type = l?.optString("type")?.takeIf { it.isNotBlank() } ?: "xtream"
        val nom = EditText(activity).apply { hint = "Nom affiché (ex. Liste famille)"; setText(l?.optString("nom") ?: ""); inputType = InputType.TYPE_CLASS_TEXT }
        val url = EditText(activity).apply { setText(l?.optString("url") ?: ""); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI }
        val util = EditText(activity).apply { hint = "Identifiant"; inputType = InputType.TYPE_CLASS_TEXT }
        // The password is never prefilled, even when editing an existing list.
        val mdp = EditText(activity).apply { hint = if (l != null) "Mot de passe (vide = inchangé)" else "Mot de passe"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }

        // Choix du type : on montre l'adresse selon le cas.
        fun majChamps() {
            // Shows the username and password fields only for Xtream. Values typed in hidden
            // fields are still sent when saving.
            url.hint = if (type == "xtream") "Adresse du serveur (ex. http://fournisseur.tv:8080)" else "Adresse de la liste M3U (http…)"
            util.visibility = if (type == "xtream") View.VISIBLE else View.GONE
            mdp.visibility = if (type == "xtream") View.VISIBLE else View.GONE
        }
        val radios = RadioGroup(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            for ((cle, label) in listOf("xtream" to "Xtream Codes", "m3u" to "Liste M3U")) {
                // Each button gets a generated id so the RadioGroup can keep the choice exclusive.
                // The initially checked button matches the starting type.
                addView(RadioButton(activity).apply { id = View.generateViewId(); text = label; isChecked = cle == type
                    setOnClickListener { type = cle; majChamps() } })
            }
        }
        // Applies the field visibility for the initial type before the form is shown.
        majChamps()

        // A new list starts with only the premium group checked.
        val groupesActuels = l?.optJSONArray("groupes")?.let { ga -> (0 until ga.length()).map { ga.optString(it) } } ?: listOf("premium")
        val cbGroupes = NOMS.map { (cle, label) -> cle to CheckBox(activity).apply { text = label; isChecked = cle in groupesActuels } }
        val cbActif = CheckBox(activity).apply { text = "Liste active"; isChecked = l?.optBoolean("actif", true) ?: true }

        val form = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(6), dp(20), 0)
            addView(radios); addView(nom); addView(url); addView(util); addView(mdp)
            addView(TextView(activity).apply { text = "Groupes qui y ont droit"; textSize = 13f; setTextColor(gris); setPadding(0, dp(12), 0, 0) })
            for ((_, cb) in cbGroupes) addView(cb)
            addView(cbActif)
        }
        Dialogue(activity)
            .setTitle(if (l == null) "Nouvelle liste IPTV" else "Modifier la liste")
            .setView(ScrollView(activity).apply { addView(form) })
            .setPositiveButton("Enregistrer") { _, _ ->
                val corps = JSONObject().put("action", "enregistrer")
                    .put("nom", nom.text.toString().trim())
                    .put("type", type)
                    .put("url", url.text.toString().trim())
                    .put("utilisateur", util.text.toString().trim())
                    .put("mdp", mdp.text.toString())
                    .put("groupes", JSONArray(cbGroupes.filter { it.second.isChecked }.map { it.first }))
                    .put("actif", cbActif.isChecked)
                // The id is sent only for an existing list; a new list is saved without one.
                if (l != null) corps.put("id", l.optInt("id"))
                // On success, confirms with a toast and redraws the list from the returned array.
                // On failure, only appel's error toast remains.
                appel(corps) { r -> if (r != null) { Toast.makeText(activity, "Liste enregistrée", Toast.LENGTH_SHORT).show(); dessiner(r) } }
            }
            .setNegativeButton("Annuler") { _, _ -> afficher() }
            .show()
    }
}
