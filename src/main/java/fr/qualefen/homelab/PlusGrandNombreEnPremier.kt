package fr.qualefen.homelab

class PlusGrandNombreEnPremier : Comparator<Pair<*, Int>> {
    /**
     * Sorts pairs by their Int second value, largest first.
     */
    override fun compare(a: Pair<*, Int>, b: Pair<*, Int>): Int = compareValues(
        b.second,
        a.second
    )
}
