package fr.qualefen.homelab

/**
 * Groups channels by activity.sorteDe, keeping the activity for the whole grouping.
 */
class ParSorte(
    private val source: Iterable<Chaine>,
    private val activity: IptvActivity
) : Grouping<Chaine, String> {
    override fun sourceIterator(): Iterator<Chaine> = source.iterator()
    // La clé de regroupement est la sorte de la chaîne, déterminée par l'activité.
    override fun keyOf(element: Chaine): String = activity.sorteDe(element)
}
