package fr.qualefen.homelab

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.util.Locale

/** Traduit en anglais les mots courants des boîtes (boutons…) quand l'appareil n'est pas en français. */
object Langue {
    private val ANGLAIS = mapOf(
        "Fermer" to "Close", "Annuler" to "Cancel", "Enregistrer" to "Save", "Supprimer" to "Delete",
        "Retour" to "Back", "Valider" to "Confirm", "Modifier" to "Edit", "Oui" to "Yes", "Non" to "No",
        "Créer" to "Create", "Ouvrir" to "Open", "Renommer" to "Rename", "Partager" to "Share",
        "Envoyer" to "Send", "Rechercher" to "Search", "Continuer" to "Continue", "Ajouter" to "Add",
        "Connecter" to "Connect", "Déconnecter" to "Disconnect", "Télécharger" to "Download",
    )

    fun traduire(v: View) {
        val langue = try { v.resources.configuration.locales[0].language } catch (_: Exception) { Locale.getDefault().language }
        if (langue == "fr") return
        parcourir(v)
    }

    private fun parcourir(v: View) {
        if (v is TextView && v !is EditText) ANGLAIS[v.text?.toString()?.trim()]?.let { v.text = it }
        if (v is ViewGroup) for (i in 0 until v.childCount) parcourir(v.getChildAt(i))
    }
}
