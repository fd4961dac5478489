package fr.qualefen.homelab

/** Ligne du tableau : rubrique, nom, info à droite, et l'action optionnelle. */
class LigneCompte(val rubrique: String?, val nom: String, val info: String = "", val action: (() -> Unit)? = null)
