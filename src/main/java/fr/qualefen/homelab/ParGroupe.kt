package fr.qualefen.homelab

/**
 * Groups channels by their groupe field.
 */
class ParGroupe(private val source: Iterable<Chaine>) :
    Grouping<Chaine, String> {
    override fun sourceIterator(): Iterator<Chaine> = source.iterator()
    override fun keyOf(element: Chaine): String = element.groupe
}
