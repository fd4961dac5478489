package fr.qualefen.homelab

class IptvActivityRemplirSortedBy1<T> : Comparator<Any?> {
    /**
     * Sorts pairs by their String first value, ascending and case-insensitive.
     */
    override fun compare(a: Any?, b: Any?): Int = compareValues(
        ((a as Pair<*,*>).first as String).lowercase(),
        ((b as Pair<*,*>).first as String).lowercase()
    )
}
