package fr.qualefen.homelab

class IptvActivityRemplirSectionLambda125CompareByDescending1<T> : Comparator<Any?> {
    /**
     * Highest note first; this serves as the primary key for ThenByDescending1.
     */
    override fun compare(a: Any?, b: Any?): Int = compareValues(
        (b as Chaine).note,
        (a as Chaine).note
    )
}
