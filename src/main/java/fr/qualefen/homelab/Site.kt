/*
 * Mutable data class of two required strings plus optional fields; its float fields default to
 * -1f.
 */
package fr.qualefen.homelab

data class Site(
    var n: String,
    var u: String,
    var c: String? = null,
    var px: Float = -1f,
    var py: Float = -1f,
    var fav: Boolean = false,
    var h: Boolean = false,
    var fx: Float = -1f,
    var fy: Float = -1f,
    var pg: Int = 0
)
