package fr.qualefen.homelab

class NomSansCasse : Comparator<Chaine> {
    /**
     * Sorts by nom, ascending and case-insensitive.
     */
    override fun compare(a: Chaine, b: Chaine): Int = compareValues(
        a.nom.lowercase(),
        b.nom.lowercase()
    )
}
