package fr.qualefen.homelab

/** Erreur d'un serveur distant (fichiers, IPTV), avec un message à montrer tel quel. */
class ErreurDistante(message: String) : Exception(message)
