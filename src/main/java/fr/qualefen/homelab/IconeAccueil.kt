package fr.qualefen.homelab

/**
 * Une icône de l'écran d'accueil : un nom, un pictogramme et l'adresse d'une page web.
 */
class IconeAccueil(
    val nom: String,
    val picto: String,
    val url: String,
)
