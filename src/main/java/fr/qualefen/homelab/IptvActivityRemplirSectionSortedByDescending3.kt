package fr.qualefen.homelab

class IptvActivityRemplirSectionSortedByDescending3<T> : Comparator<Any?> {
    /**
     * Sorts pairs by their Int second value, largest first.
     */
    override fun compare(a: Any?, b: Any?): Int = compareValues(
        (b as Pair<*,*>).second as Int,
        (a as Pair<*,*>).second as Int
    )
}
