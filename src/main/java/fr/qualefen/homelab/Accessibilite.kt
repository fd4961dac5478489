/*
 * Keeps three display settings in the "affichage" preferences and shows them as a toggle dialog.
 * Picking a choice writes its preference, shows a toast and recreates the activity so the new
 * values apply. The neutral button explains TalkBack and can open the system accessibility
 * settings, and only the "Fermer" button runs `apres`.
 */
package fr.qualefen.homelab

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/** Réglages d'accessibilité : contraste élevé, grand texte, animations réduites. */
object Accessibilite {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("affichage", Context.MODE_PRIVATE)
    fun contraste(ctx: Context) = prefs(ctx).getBoolean("contraste", false)

    fun menu(a: AppCompatActivity, apres: () -> Unit = {}) {
        val p = prefs(a)
        fun rafraichir() { Toast.makeText(a, "Réglage enregistré", Toast.LENGTH_SHORT).show(); a.recreate() }
        // These values are read once when the menu opens, and each action toggles from them.
        val contraste = contraste(a)
        // Text counts as large from 130 upward. Toggling writes 150 when unchecked and 100 when
        // checked, so a stored 120 shows unchecked and becomes 150.
        val grand = p.getInt("taille_texte", 100) >= 130
        val calme = p.getBoolean("animations_reduites", false)
        data class Choix(val libelle: String, val action: () -> Unit)
        val choix = listOf(
            Choix((if (contraste) "✅" else "⬜") + "  Contraste élevé (noir, blanc et jaune)") {
                p.edit().putBoolean("contraste", !contraste).apply(); rafraichir() },
            Choix((if (grand) "✅" else "⬜") + "  Très grand texte") {
                p.edit().putInt("taille_texte", if (grand) 100 else 150).apply(); rafraichir() },
            Choix((if (calme) "✅" else "⬜") + "  Réduire les animations (neige, guirlandes…)") {
                p.edit().putBoolean("animations_reduites", !calme).apply()
                // Only when turning reduction on are the snow, garland and season effects also
                // switched off. Turning it off does not restore them.
                if (!calme) p.edit().putBoolean("effet_neige", false).putBoolean("effet_guirlandes", false).putBoolean("effets_saison", false).apply()
                rafraichir() },
        )
        Dialogue(a).setTitle("♿  Accessibilité")
            .setItems(choix.map { it.libelle }.toTypedArray()) { _, i -> choix[i].action() }
            .setNeutralButton("Lecteur d'écran") { _, _ ->
                Dialogue(a).setTitle("🔊  Lecteur d'écran (TalkBack)")
                    .setMessage("HubMédia décrit ses boutons au lecteur d'écran d'Android.\n\nPour l'activer : Paramètres du téléphone > Accessibilité > TalkBack.")
                    .setPositiveButton("Ouvrir les réglages") { _, _ -> try { a.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) } catch (e: Exception) {} }
                    .setNegativeButton("Fermer", null).show()
            }
            .setNegativeButton("Fermer") { _, _ -> apres() }.show()
    }
}
