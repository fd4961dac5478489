package fr.qualefen.homelab

import android.graphics.Bitmap

/** Tout ce dont le panneau d'accueil a besoin depuis la fenêtre principale : des actions et quelques informations. */
class ActionsAccueil(
    val ouvrir: (lien: String, titre: String) -> Unit,
    val rechercher: () -> Unit,
    val aide: () -> Unit,
    val visiteGuidee: () -> Unit,
    val signaler: () -> Unit,
    val alertes: () -> Unit,
    val lignesCompte: () -> List<LigneCompte>,
    val seDeconnecter: () -> Unit,
    val mesRaccourcis: () -> Unit,
    val favoris: () -> List<Pair<String, () -> Unit>>,
    val salutation: () -> String,
    val prenom: () -> String,
    val icone: (fichier: String, taille: Int) -> Bitmap?,
    val estAdmin: () -> Boolean,
    val ouvrirSalon: (idTopic: Int, titre: String) -> Unit,
    val ouvrirConversation: (pseudo: String) -> Unit,
    val nouveauMessage: () -> Unit,
    val toutesDiscussions: (recherche: String) -> Unit,
    val themeMoment: () -> Pair<Boolean, Boolean>,
    val chercher: (requete: String) -> List<Triple<String, String, () -> Unit>>,
    val actualiser: () -> Unit = {},
    val voirOffres: () -> Unit = {},
)
