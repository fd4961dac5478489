package fr.qualefen.homelab

class NomInverse : Comparator<Chaine> {
    // b d'abord, a ensuite : ordre de comparaison inversé pour un tri décroissant
    override fun compare(a: Chaine, b: Chaine): Int = compareValues(
        b.nom.lowercase(),
        a.nom.lowercase()
    )
}
