/*
 * Holds one programme entry: start and end values, title, description.
 */
package fr.qualefen.homelab

data class Emission(val debut: Long, val fin: Long, val titre: String, val desc: String)
