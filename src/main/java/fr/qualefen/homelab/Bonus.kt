/*
 * Shows a Premium menu built from the server's "plus/premium/infos" reply and runs whichever
 * labelled action the user taps: free trial, promo code, gift card, entering a referral code, or
 * sharing one's own code. Each action posts to its own endpoint through appel, whose callback gets
 * a status code and a nullable JSON body, then shows a result dialog or erreur. Discount promo
 * codes are stored in the "affichage" preferences under "promo_remise"; promoRemise reads that
 * value and promoUtilise removes it. adminPromos lists, creates and deletes codes, redrawing
 * itself from each reply.
 */
package fr.qualefen.homelab

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.InputType
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONArray
import org.json.JSONObject

// codes promo côté appli + menu Premium (essai, parrainage, promo, carte cadeau)
internal object Bonus {
    /**
     * Every stored value here lives in the private "affichage" preferences; promoRemise returns an
     * empty string when no discount code is stored.
     */
    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("affichage", Context.MODE_PRIVATE)
    // remise mémorisée, à appliquer à l'achat carte
    fun promoRemise(ctx: Context) = prefs(ctx).getString("promo_remise", "") ?: ""

    /**
     * apres runs only when the user taps OK after a successful trial, referral code or
     * day-granting promo code; the discount-code and gift-card flows never call it.
     */
    fun menu(a: AppCompatActivity, apres: () -> Unit = {}) {
        // A status other than 200 or a missing body shows the error and builds no menu. The body
        // fields read are essai_possible, essai_jours, parraine, code_parrain, filleul_jours,
        // parrain_jours and filleuls.
        appel(a, "plus/premium/infos") { c, r ->
            if (c != 200 || r == null) return@appel erreur(a, c, r)
            // Labels and actions are kept as pairs so a tapped index maps straight back to its
            // action; the list order is the menu order.
            val choix = mutableListOf<Pair<String, () -> Unit>>()
            // The trial entry appears only when essai_possible is true; its label takes the day
            // count from essai_jours, while the success message uses jours from the trial reply.
            if (r.optBoolean("essai_possible")) choix.add("⭐  Essayer Premium gratuitement ${r.optInt("essai_jours")} jours" to {
                appel(a, "plus/premium/essai") { c2, r2 ->
                    if (c2 == 200) Dialogue(a).setTitle("⭐ Essai activé !")
                        .setMessage("Premium est débloqué pendant ${r2?.optInt("jours")} jours. L'appli va se mettre à jour.")
                        .setPositiveButton("OK") { _, _ -> apres() }.show()
                    else erreur(a, c2, r2)
                }
            })
            choix.add("🎟  J'ai un code promo" to { saisirPromo(a, apres) })
            choix.add("🎁  Offrir Premium (carte cadeau)" to { carteCadeau(a) })
            // The entry for typing a referral code is added only while parraine is false or
            // absent.
            if (!r.optBoolean("parraine")) choix.add("🎁  J'ai un code de parrainage" to {
                val ch = champ(a, "Code (ex. HUB1A2B3C)", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
                Dialogue(a).setTitle("🎁  Code de parrainage").setView(avecMarge(a, ch))
                    .setPositiveButton("Valider") { _, _ ->
                        appel(a, "plus/parrainage/utiliser", JSONObject().put("code", ch.text.toString())) { c2, r2 ->
                            if (c2 == 200) Dialogue(a).setTitle("🎁 Bienvenue !")
                                .setMessage("${r2?.optInt("jours")} jours de Premium offerts.")
                                .setPositiveButton("OK") { _, _ -> apres() }.show()
                            else erreur(a, c2, r2)
                        }
                    }.setNegativeButton("Annuler", null).show()
            })
            // optString returns an empty string when code_parrain is missing, so the label and the
            // shared text then show no code.
            val code = r.optString("code_parrain")
            choix.add("👥  Parrainer un ami (mon code : $code)" to {
                Dialogue(a).setTitle("👥  Parrainage")
                    .setMessage("Ton code : $code\n\nTon ami l'entre dans ⚙ > 🎁 Essai, parrainage et codes promo.\n" +
                            "• Lui : ${r.optInt("filleul_jours")} jours de Premium offerts\n" +
                            "• Toi : ${r.optInt("parrain_jours")} jours offerts par ami\n\nAmis parrainés : ${r.optInt("filleuls")}")
                    .setPositiveButton("📤 Envoyer mon code") { _, _ ->
                        a.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, "Rejoins-moi sur HubMédia ! Avec mon code $code, tu as ${r.optInt("filleul_jours")} jours de Premium offerts."), "Envoyer mon code"))
                    }.setNegativeButton("Fermer", null).show()
            })
            // The dialog shows only the labels, and tapping index i runs choix[i].second; for
            // example, with no trial and parraine true the list has three entries and index 0 is
            // the promo code.
            Dialogue(a).setTitle("🎁  Essai, parrainage et codes promo")
                .setItems(choix.map { it.first }.toTypedArray()) { _, i -> choix[i].second() }
                .setNegativeButton("Fermer", null).show()
        }
    }

    private fun carteCadeau(a: AppCompatActivity) {
        // The value sent as "mois" is the one at the tapped index, so index 2 requests 6 months.
        val mois = listOf(1, 3, 6, 12)
        Dialogue(a).setTitle("🎁  Offrir Premium")
            .setItems(mois.map { "🎁  ${it} mois de Premium" }.toTypedArray()) { _, i ->
                appel(a, "premium/cadeau", JSONObject().put("mois", mois[i])) { c, r ->
                    if (c == 200 && r != null) {
                        // The amount is shown with two decimals and a comma, so 9.5 becomes
                        // "9,50".
                        val prix = "%.2f".format(r.optDouble("montant")).replace(".", ",")
                        Dialogue(a).setTitle("🎁  Carte cadeau : ${mois[i]} mois")
                            .setMessage("Prix : $prix €\n\nAprès le paiement, tu reçois le code à offrir par notification. La personne l'entre dans ⚙ > 🎁 Essai, parrainage et codes promo > J'ai un code promo.")
                            .setPositiveButton("💳  Payer par carte") { _, _ ->
                                try { a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(r.optString("url")))) }
                                catch (e: Exception) { Toast.makeText(a, "Aucun navigateur pour ouvrir le paiement", Toast.LENGTH_LONG).show() }
                            }.setNegativeButton("Annuler", null).show()
                    } else erreur(a, c, r)
                }
            }.setNegativeButton("Fermer", null).show()
    }

    private fun saisirPromo(a: AppCompatActivity, apres: () -> Unit) {
        val ch = champ(a, "Code promo", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
        Dialogue(a).setTitle("🎟  Code promo").setView(avecMarge(a, ch))
            .setPositiveButton("Valider") { _, _ ->
                val code = ch.text.toString().trim().uppercase()
                // The code is trimmed and uppercased before sending, and this normalised form is
                // what gets stored for a discount.
                appel(a, "plus/promo/utiliser", JSONObject().put("code", code)) { c, r ->
                    if (c == 200 && r != null) {
                        // A "remise" reply stores the code for a later card payment and does not
                        // call apres; any other type is shown as free days, and apres runs on OK.
                        if (r.optString("type") == "remise") {
                            // There is a single key, so a new discount code replaces any earlier
                            // one; apply writes asynchronously.
                            prefs(a).edit().putString("promo_remise", code).apply()
                            Dialogue(a).setTitle("🎟 Code accepté")
                                .setMessage("−${r.optInt("valeur")} % sur le paiement par carte : il sera appliqué en payant.")
                                .setPositiveButton("OK", null).show()
                        } else Dialogue(a).setTitle("🎟 Code accepté")
                            .setMessage("${r.optInt("valeur")} jours de Premium offerts !")
                            .setPositiveButton("OK") { _, _ -> apres() }.show()
                    } else erreur(a, c, r)
                }
            }.setNegativeButton("Annuler", null).show()
    }
    fun promoUtilise(ctx: Context) { prefs(ctx).edit().remove("promo_remise").apply() }  // oublie la remise mémorisée

    /**
     * Each call sends one action to the admin endpoint and redraws the list from the reply's
     * promos array. Create and delete therefore just call this again with their own action, and
     * the default action is "liste".
     */
    fun adminPromos(a: AppCompatActivity, action: JSONObject = JSONObject().put("action", "liste")) {
        appel(a, "plus/promo/admin", action) { c, r ->
            if (c != 200) return@appel erreur(a, c, r)
            // A missing body or missing array gives an empty list instead of failing, and entries
            // that are not objects are dropped.
            val arr = r?.optJSONArray("promos") ?: JSONArray()
            val l = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            // Each row shows code, value, use count and expiry. For example, 3 uses with max 10
            // gives "3/10 utilisation(s)", max 0 shows just "3", and an expire of 0 or less leaves
            // out the date.
            val items = l.map { p ->
                val valeur = if (p.optString("type") == "remise") "−${p.optInt("valeur")} %" else "${p.optInt("valeur")} jours offerts"
                "${p.optString("code")}  ·  $valeur\n      ${p.optInt("utilisations")}${if (p.optInt("max") > 0) "/${p.optInt("max")}" else ""} utilisation(s)" +
                        (if (p.optLong("expire") > 0) " · jusqu'au ${date(p.optLong("expire"))}" else "")
            }
            // Tapping a row asks for confirmation, then re-enters adminPromos with action
            // "supprimer" for that row's code.
            Dialogue(a).setTitle("🎟  Codes promo (${l.size})")
                .setItems(items.toTypedArray()) { _, i ->
                    Dialogue(a).setTitle("Supprimer le code ${l[i].optString("code")} ?")
                        .setPositiveButton("Supprimer") { _, _ -> adminPromos(a, JSONObject().put("action", "supprimer").put("code", l[i].optString("code"))) }
                        .setNegativeButton("Annuler", null).show()
                }
                .setPositiveButton("＋ Nouveau code") { _, _ ->
                    val code: EditText = champ(a, "Code (ex. NOEL2026)", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
                    // Empty or non-numeric fields fall back on creation: valeur to 30, max to 0
                    // (unlimited per the hint) and expire_jours to 0.
                    val valeur = champ(a, "Jours offerts, ou % de remise", InputType.TYPE_CLASS_NUMBER)
                    val max = champ(a, "Utilisations max (vide = illimité)", InputType.TYPE_CLASS_NUMBER)
                    val expire = champ(a, "Valable combien de jours (vide = toujours)", InputType.TYPE_CLASS_NUMBER)
                    // type starts as "jours" to match the pre-checked first choice and changes
                    // only when the user taps the other choice.
                    var type = "jours"
                    Dialogue(a).setTitle("Nouveau code promo")
                        .setSingleChoiceItems(arrayOf("Jours de Premium offerts", "Remise en % sur le paiement"), 0) { _, w -> type = if (w == 0) "jours" else "remise" }
                        .setView(avecMarge(a, code, valeur, max, expire))
                        .setPositiveButton("Créer") { _, _ ->
                            adminPromos(a, JSONObject().put("action", "creer").put("code", code.text.toString()).put("type", type)
                                .put("valeur", valeur.text.toString().toIntOrNull() ?: 30).put("max", max.text.toString().toIntOrNull() ?: 0)
                                .put("expire_jours", expire.text.toString().toIntOrNull() ?: 0))
                        }.setNegativeButton("Annuler", null).show()
                }
                .setNegativeButton("Fermer", null).show()
        }
    }
}
