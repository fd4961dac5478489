package fr.qualefen.homelab

class PuisRecentsEnPremier(
    private val previous: Comparator<Chaine>
) : Comparator<Chaine> {
    /**
     * Only on a tie in previous does largest ajoute come first.
     */
    override fun compare(a: Chaine, b: Chaine): Int {
        val cmp = previous.compare(a, b)
        return if (cmp != 0) cmp else compareValues(b.ajoute, a.ajoute)
    }
}
