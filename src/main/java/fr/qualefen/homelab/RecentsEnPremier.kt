package fr.qualefen.homelab

class RecentsEnPremier : Comparator<Chaine> {
    /**
     * Largest ajoute first, because b is compared before a.
     */
    override fun compare(a: Chaine, b: Chaine): Int = compareValues(
        b.ajoute,
        a.ajoute
    )
}
