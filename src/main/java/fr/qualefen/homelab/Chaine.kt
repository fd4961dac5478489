package fr.qualefen.homelab

/**
 * Only nom, groupe and url are required; the other fields have defaults.
 */
data class Chaine(
    val nom: String,
    val groupe: String,
    val url: String,
    val logo: String = "",
    val sorte: String = "live",
    val serie: String = "",       // nom de la série
    val ajoute: Long = 0L,        // date d'ajout
    val note: Double = 0.0,
    val archive: Int = 0
)
