package fr.qualefen.homelab

class IptvActivityChoisirCategoriesSortedBy1<T> : Comparator<Any?> {
    /**
     * Case-insensitive ascending sort of Strings; any other element type throws.
     */
    override fun compare(a: Any?, b: Any?): Int = compareValues(
        (a as String).lowercase(),
        (b as String).lowercase()
    )
}
