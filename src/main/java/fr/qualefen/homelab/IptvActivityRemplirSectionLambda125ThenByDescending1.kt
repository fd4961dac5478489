package fr.qualefen.homelab

class IptvActivityRemplirSectionLambda125ThenByDescending1<T>(
    private val previous: Comparator<Any?>
) : Comparator<Any?> {
    /**
     * Only on a tie in previous does largest ajoute come first.
     */
    override fun compare(a: Any?, b: Any?): Int {
        val cmp = previous.compare(a, b)
        return if (cmp != 0) cmp else compareValues((b as Chaine).ajoute, (a as Chaine).ajoute)
    }
}
