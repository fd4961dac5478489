package fr.qualefen.homelab

/**
 * Groups channels by their groupe field.
 */
class IptvActivityRemplirSectionGroupingBy1(private val source: Iterable<Chaine>) :
    Grouping<Chaine, Any?> {
    override fun sourceIterator(): Iterator<Chaine> = source.iterator()
    override fun keyOf(element: Chaine): Any? = element.groupe
}
