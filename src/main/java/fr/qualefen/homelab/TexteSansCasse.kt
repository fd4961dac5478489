package fr.qualefen.homelab

class TexteSansCasse : Comparator<String> {
    /**
     * Case-insensitive ascending sort of Strings.
     */
    override fun compare(a: String, b: String): Int = compareValues(
        a.lowercase(),
        b.lowercase()
    )
}
