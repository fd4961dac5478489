/*
 * Holds the page title, category list, column count, width and page count.
 */
package fr.qualefen.homelab

data class Config(
    var title: String,
    val cats: MutableList<Cat>,
    var cols: Int = 1,
    var w: String = "full",
    var nbPages: Int = 1   // nombre de pages
)
