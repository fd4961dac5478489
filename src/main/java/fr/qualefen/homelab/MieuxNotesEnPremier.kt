package fr.qualefen.homelab

class MieuxNotesEnPremier : Comparator<Chaine> {
    /**
     * Highest note first, because b is compared before a.
     */
    override fun compare(a: Chaine, b: Chaine): Int = compareValues(
        b.note,
        a.note
    )
}
