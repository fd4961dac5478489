package fr.qualefen.homelab

/**
 * Groups channels by activity.sorteDe, keeping the activity for the whole grouping.
 */
class IptvActivityRemplirAccueilGroupingBy1(
    private val source: Iterable<Chaine>,
    private val activity: IptvActivity
) : Grouping<Chaine, Any?> {
    override fun sourceIterator(): Iterator<Chaine> = source.iterator()
    // La clé de regroupement est la sorte de la chaîne, déterminée par l'activité.
    override fun keyOf(element: Chaine): Any? = activity.sorteDe(element)
}
