package fr.qualefen.homelab

import android.content.Context
import androidx.appcompat.app.AppCompatActivity

/** Les entrées de menu que l'offre du compte peut verrouiller. */
object OptionsMenus {
    /** Une entrée verrouillable : sa rubrique, sa clé (ex. "tele.pilotable") et son libellé. */
    class Entree(val rubrique: String, val cle: String, val libelle: String)

    /** Vrai quand le compte a cette entrée dans ses clés verrouillées. */
    fun bloquee(a: Context, cle: String): Boolean = cle in Identification.bloquees(a)

    /** Dit que l'entrée n'est pas incluse dans l'offre ; « Voir les offres » seulement si on sait les ouvrir. */
    fun refuser(a: AppCompatActivity, libelle: String, ouvrirOffres: (() -> Unit)?) {
        val d = Dialogue(a).setTitle("🔒  $libelle")
            .setMessage("« $libelle » n'est pas inclus dans ton offre.")
            .setNegativeButton("Fermer", null)
        if (ouvrirOffres != null) d.setPositiveButton("Voir les offres") { _, _ -> ouvrirOffres() }
        d.show()
    }
}
