package fr.qualefen.homelab

// ---------- Modèles ----------
data class Entree(val nom: String, val chemin: String, val dossier: Boolean, val taille: Long = -1, val date: Long = 0)
