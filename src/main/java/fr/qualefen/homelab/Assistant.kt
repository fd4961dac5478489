package fr.qualefen.homelab

import android.content.Context
import android.os.Build
import androidx.appcompat.app.AppCompatActivity

/** L'assistant de premier lancement, en trois étapes : l'apparence, la télé,
 *  puis les notifications. Une fois terminé, il n'est plus proposé. */
object Assistant {

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("affichage", Context.MODE_PRIVATE)

    /** Les apparences (réglage « theme ») : ici à l'étape 1, puis dans ⚙ Paramètres. */
    val APPARENCES = listOf("fonce" to "🌙  Foncé (bleu nuit et or)",
            "clair" to "☀️  Clair",
            "auto" to "🕗  Automatique (foncé le soir)")

    /**
     * Stays true until terminer or the IPTV choice of step 2 saves "assistant_fait".
     */
    fun aFaire(ctx: Context): Boolean = !prefs(ctx).getBoolean("assistant_fait", false)

    fun lancer(a: AppCompatActivity, ouvrirIptv: () -> Unit, fin: () -> Unit = {}) = etape1(a, ouvrirIptv, fin)

    private fun terminer(a: AppCompatActivity, fin: () -> Unit) {
        prefs(a).edit().putBoolean("assistant_fait", true).apply()
        Dialogue(a).setTitle("✅  C'est prêt !")
            .setMessage("Tout se règle ensuite dans ⚙ Paramètres.\n\n" +
                "Astuce : un appui long sur une chaîne, un film ou un fichier ouvre toujours plus d'options.")
            .setPositiveButton("C'est parti") { _, _ -> fin() }
            .setCancelable(false).show()
    }

    // Étape 1 : l'apparence, ou le menu d'accessibilité qui ramène ici.
    private fun etape1(a: AppCompatActivity, ouvrirIptv: () -> Unit, fin: () -> Unit) {
        // The dialog can't be dismissed, so the wizard only moves on through a choice or a button.
        // "Passer" leaves the saved theme unchanged.
        Dialogue(a)
            .setTitle("1/3  ·  Quelle apparence préfères-tu ?")
            .setItems(APPARENCES.map { it.second }.toTypedArray()) { _, i ->
                prefs(a).edit().putString("theme", APPARENCES[i].first).apply()
                Habillage.appliquer(a)
                etape2(a, ouvrirIptv, fin)
            }
            .setNeutralButton("♿ Accessibilité") { _, _ -> Accessibilite.menu(a) { etape1(a, ouvrirIptv, fin) } }
            .setNegativeButton("Passer") { _, _ -> etape2(a, ouvrirIptv, fin) }
            .setCancelable(false).show()
    }

    // Étape 2 : la télé. Soit on ajoute l'IPTV, soit on appaire une TV
    // (sauf depuis une TV), soit on remet à plus tard.
    private fun etape2(a: AppCompatActivity, ouvrirIptv: () -> Unit, fin: () -> Unit) {
        val tv = Habillage.typeAppareil(a) == "tv"
        val choix = mutableListOf<Pair<String, () -> Unit>>(
            "📡  J'ajoute mon abonnement IPTV" to {
                // This choice never reaches terminer, so the flag is saved here. Without it the
                // assistant would be offered again on the next launch.
                prefs(a).edit().putBoolean("assistant_fait", true).apply()
                ouvrirIptv()
            }
        )
        // The same list builds both the labels and the actions. On a TV the pairing entry is left
        // out, and indices still match.
        if (!tv) choix.add("📺  Je connecte ma TV à mon compte" to {
            Tele.validerAppairage(a)
            etape3(a, fin)
        })
        choix.add("➡️  Plus tard" to { etape3(a, fin) })
        Dialogue(a)
            .setTitle("2/3  ·  Tu regardes la télé avec HubMédia ?")
            .setItems(choix.map { it.first }.toTypedArray()) { _, i -> choix[i].second() }
            .setCancelable(false).show()
    }

    // Étape 3 : les notifications, demandées seulement à partir d'Android 13.
    private fun etape3(a: AppCompatActivity, fin: () -> Unit) {
        // Below API 33 there is no notification permission to request, so step 3 is skipped.
        if (Build.VERSION.SDK_INT < 33) { terminer(a, fin); return }
        Dialogue(a).setTitle("3/3  ·  Être prévenu ?")
            .setMessage("Réponses à tes demandes, rappels d'émissions, matchs, fin des téléchargements…")
            .setPositiveButton("🔔  Oui, me prévenir") { _, _ ->
                a.requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 77)
                // The wizard ends at once and does not wait for the permission result. Refusing
                // the permission still marks it as done.
                terminer(a, fin)
            }
            .setNegativeButton("Non merci") { _, _ -> terminer(a, fin) }
            .setCancelable(false).show()
    }
}
