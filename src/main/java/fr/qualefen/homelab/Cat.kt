package fr.qualefen.homelab

/**
 * Default values let a category be built from its name alone; subs holds nested categories.
 */
data class Cat(
    var n: String,
    val sites: MutableList<Site> = mutableListOf(),
    val subs: MutableList<Cat> = mutableListOf(),
    var c: String? = null,
    var cols: Int = 1,
    var w: String = "full", // largeur : "full" (toute la largeur)
    var px: Float = -1f,    // position, -1 par défaut
    var py: Float = -1f,
    var h: Boolean = false,  // caché
    var pg: Int = 0,         // numéro de page (0, 1, 2…)
    var acc: Boolean = false // affichage en accordéon
)
