package fr.qualefen.homelab

/** Une vidéo YouTube trouvée dans un texte : son identifiant et le lien tel qu'écrit. */
data class VideoYt(val id: String, val url: String)
