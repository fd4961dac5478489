/*
 * Drives the trash and share-link dialogs, each step sending one request through appel and
 * reacting to its status code and JSON body in a callback, with erreur handling any non-200 reply.
 * corbeille lists trashed items and hands the chosen index to corbeilleElement, or the whole list
 * to corbeilleVider. partager creates a link and passes it to the system share sheet, and liens
 * lists existing links for lienElement. The lists are snapshots: the item dialogs act on the
 * JSONObjects captured when the list was shown.
 */
package fr.qualefen.homelab

import android.content.Intent
import android.text.InputType
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONArray
import org.json.JSONObject

/**
 * La corbeille et les liens de partage. Les éléments supprimés de Mon espace
 * restent 30 jours dans la corbeille.
 */
object EspacePlus {


    /** Liste la corbeille : restaurer, supprimer définitivement ou tout vider. */
    fun corbeille(a: AppCompatActivity) {
        appel(a, "plus/corbeille/liste") { code, r ->
            if (code != 200) { erreur(a, code, r); return@appel }
            // Rebuilds the list from the elements array, skipping entries that are not objects; a
            // null body or a missing array gives an empty list and so the empty-trash message.
            val elements = (0 until (r?.optJSONArray("elements")?.length() ?: 0)).mapNotNull { r?.optJSONArray("elements")?.optJSONObject(it) }
            if (elements.isEmpty()) {
                Dialogue(a).setTitle("\uD83D\uDDD1  Corbeille")
                    .setMessage("La corbeille est vide.\n\nLes éléments supprimés de Mon espace y restent 30 jours.")
                    .setPositiveButton("OK", null).show()
                return@appel
            }
            val libelles = elements.map {
                val icone = if (it.optBoolean("dossier")) "\uD83D\uDCC1" else "\uD83D\uDCC4"
                "$icone  ${it.optString("chemin")}\n      ${tailleLisible(it.optLong("taille"))} · encore ${it.optInt("reste_jours")} j"
            }
            Dialogue(a).setTitle("\uD83D\uDDD1  Corbeille (${elements.size})")
                .setItems(libelles.toTypedArray()) { _, i -> corbeilleElement(elements, a, i) }
                .setNeutralButton("Vider la corbeille") { _, _ -> corbeilleVider(a, elements) }
                .setNegativeButton("Fermer", null).show()
        }
    }

    /**
     * i indexes the snapshot list that produced the labels. Both actions send the item id;
     * permanent deletion reuses the vider endpoint with that id and then reopens the trash, while
     * a restore only shows a toast.
     */
    private fun corbeilleElement(elements: List<JSONObject>, a: AppCompatActivity, i: Int) {
        val e = elements[i]
        Dialogue(a).setTitle(e.optString("chemin"))
            .setItems(arrayOf("\u267B\uFE0F  Restaurer", "\u274C  Supprimer définitivement")) { _, w ->
                if (w == 0) appel(a, "plus/corbeille/restaurer", JSONObject().put("id", e.optString("id"))) { c, r ->
                    if (c == 200) Toast.makeText(a, "\u267B\uFE0F Restauré : ${r?.optString("chemin")}", Toast.LENGTH_LONG).show() else erreur(a, c, r) }
                else appel(a, "plus/corbeille/vider", JSONObject().put("id", e.optString("id"))) { c, r ->
                    if (c == 200) corbeille(a) else erreur(a, c, r) }
            }
            .setNegativeButton("Fermer", null).show()
    }

    /**
     * Calls vider with no id to empty everything; the count in the message comes from the earlier
     * snapshot.
     */
    private fun corbeilleVider(a: AppCompatActivity, elements: List<JSONObject>) {
        Dialogue(a).setTitle("Vider la corbeille ?")
            .setMessage("Les ${elements.size} éléments seront effacés pour de bon.")
            .setPositiveButton("Vider") { _, _ -> appel(a, "plus/corbeille/vider") { c, r ->
                if (c == 200) Toast.makeText(a, "Corbeille vidée", Toast.LENGTH_SHORT).show() else erreur(a, c, r) } }
            .setNegativeButton("Annuler", null).show()
    }

    // ── Partage à durée limitée ──────────────────────────────────────

    /** Lien à durée limitée et mot de passe optionnel. */
    fun partager(a: AppCompatActivity, chemin: String, nom: String) {
        val mdp = champ(a, "Mot de passe (facultatif)", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val options = listOf(1, 7, 30)
        // Starts at 7 to match preselected item 1; options maps the chosen index to the number of
        // days sent as jours.
        var duree = 7
        Dialogue(a).setTitle("\uD83D\uDD17  Partager « $nom »")
            .setSingleChoiceItems(arrayOf("Lien valable 1 jour", "Lien valable 7 jours", "Lien valable 30 jours"), 1) { _, i -> duree = options[i] }
            .setView(avecMarge(a, mdp))
            .setPositiveButton("Créer le lien") { _, _ ->
                appel(a, "plus/partage/creer", JSONObject().put("chemin", chemin).put("jours", duree).put("mdp", mdp.text.toString())) { code, r ->
                    if (code != 200) { erreur(a, code, r); return@appel }
                    // Stops silently only when the body is null; a missing lien field still yields
                    // an empty string.
                    val lien = r?.optString("lien") ?: return@appel
                    Activite.noter(a, "partage", chemin)
                    // The text mentions password protection only when the field is non-blank, and
                    // the password itself is never included.
                    a.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, "$nom : $lien${if (mdp.text.isNullOrBlank()) "" else "\n(protégé par mot de passe)"}"), "Envoyer le lien"))
                }
            }.setNegativeButton("Annuler", null).show()
    }

    fun liens(a: AppCompatActivity) {
        appel(a, "plus/partage/liste") { code, r ->
            if (code != 200) { erreur(a, code, r); return@appel }
            // A missing partages array or non-object entries reduce to an empty list, which shows
            // a toast instead of a dialog.
            val arr = r?.optJSONArray("partages") ?: JSONArray()
            val liste = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            if (liste.isEmpty()) { Toast.makeText(a, "Aucun lien de partage actif", Toast.LENGTH_SHORT).show(); return@appel }
            // Lock icon when the mdp flag is true; expire is passed through date() for display.
            val libelles = liste.map {
                "${if (it.optBoolean("mdp")) "\uD83D\uDD12" else "\uD83D\uDD17"}  ${it.optString("chemin")}\n      jusqu'au ${date(it.optLong("expire"))} · ${it.optInt("vues")} téléchargement(s)"
            }
            Dialogue(a).setTitle("\uD83D\uDD17  Mes liens de partage")
                .setItems(libelles.toTypedArray()) { _, i -> lienElement(liste, a, i) }
                .setNegativeButton("Fermer", null).show()
        }
    }

    /**
     * Resending reuses the stored lien without a request; deletion identifies the link by jeton
     * and does not refresh the list.
     */
    private fun lienElement(liste: List<JSONObject>, a: AppCompatActivity, i: Int) {
        val p = liste[i]
        Dialogue(a).setTitle(p.optString("chemin"))
            .setItems(arrayOf("\uD83D\uDCE4  Renvoyer le lien", "\uD83D\uDEAB  Supprimer le lien")) { _, w ->
                if (w == 0) a.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, p.optString("lien")), "Envoyer le lien"))
                else appel(a, "plus/partage/supprimer", JSONObject().put("jeton", p.optString("jeton"))) { c, r ->
                    if (c == 200) Toast.makeText(a, "Lien supprimé", Toast.LENGTH_SHORT).show() else erreur(a, c, r) }
            }
            .setNegativeButton("Fermer", null).show()
    }

}
