package fr.qualefen.homelab

class IptvActivityTrierSortedBy1<T> : Comparator<Any?> {
    /**
     * Sorts by nom, ascending and case-insensitive; non-Chaine elements throw.
     */
    override fun compare(a: Any?, b: Any?): Int = compareValues(
        ((a as Chaine).nom).lowercase(),
        ((b as Chaine).nom).lowercase()
    )
}
