package fr.qualefen.homelab

class IptvActivityTrierSortedByDescending3<T> : Comparator<Any?> {
    /**
     * Highest note first, because b is compared before a.
     */
    override fun compare(a: Any?, b: Any?): Int = compareValues(
        (b as Chaine).note,
        (a as Chaine).note
    )
}
