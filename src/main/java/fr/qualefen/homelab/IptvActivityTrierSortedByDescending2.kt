package fr.qualefen.homelab

class IptvActivityTrierSortedByDescending2<T> : Comparator<Any?> {
    /**
     * Largest ajoute first, because b is compared before a.
     */
    override fun compare(a: Any?, b: Any?): Int = compareValues(
        (b as Chaine).ajoute,
        (a as Chaine).ajoute
    )
}
