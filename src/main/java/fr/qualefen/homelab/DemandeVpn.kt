package fr.qualefen.homelab

import android.content.Intent
import android.net.Uri

/** Demandes à la fenêtre au premier plan. */
interface DemandeVpn {
    /** Autorisation VPN : `i` est la demande à présenter, `fin` reçoit la réponse. */
    fun demanderAutorisationVpn(i: Intent, fin: (Boolean) -> Unit)

    /** Choix de fichiers : `fin` reçoit les Uri choisis. */
    fun choisirFichiersVpn(fin: (List<Uri>) -> Unit)
}
