@file:JvmName("DistantKt")

package fr.qualefen.homelab

/** Joint un dossier et un nom par une barre, sans barre aux bords du résultat. */
internal fun joindreChemin(dossier: String, nom: String): String =
    (dossier.trim('/') + "/" + nom).trim('/')
