package fr.qualefen.homelab

class IptvActivityTrierSortedByDescending1<T> : Comparator<Any?> {
    // b d'abord, a ensuite : ordre de comparaison inversé pour un tri décroissant
    override fun compare(a: Any?, b: Any?): Int = compareValues(
        ((b as Chaine).nom).lowercase(),
        ((a as Chaine).nom).lowercase()
    )
}
