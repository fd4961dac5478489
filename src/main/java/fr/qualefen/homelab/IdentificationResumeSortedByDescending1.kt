package fr.qualefen.homelab

class IdentificationResumeSortedByDescending1<T> : Comparator<Any?> {
    /**
     * Sorts pairs by their Int second value, largest first; other element types throw on the cast.
     */
    override fun compare(a: Any?, b: Any?): Int = compareValues(
        (b as Pair<*,*>).second as Int,
        (a as Pair<*,*>).second as Int
    )
}
