package fr.qualefen.homelab

class PremierSansCasse : Comparator<Pair<String, *>> {
    /**
     * Sorts pairs by their String first value, ascending and case-insensitive.
     */
    override fun compare(a: Pair<String, *>, b: Pair<String, *>): Int = compareValues(
        a.first.lowercase(),
        b.first.lowercase()
    )
}
