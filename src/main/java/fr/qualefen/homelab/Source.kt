package fr.qualefen.homelab

import java.io.InputStream
import java.io.OutputStream

// Une source de navigation : les actions (envoyer/créer/renommer/supprimer)
// sont activées ou non selon la source.
interface Source {
    fun lister(chemin: String): List<Entree>
    /** Flux de lecture, ou null si la source ne sait pas en fournir un. */
    fun ouvrirLecture(chemin: String): InputStream? = null
    fun telecharger(chemin: String, sortie: OutputStream, progres: (Long) -> Unit)
    fun envoyer(chemin: String, entree: InputStream, taille: Long, progres: (Long) -> Unit)
    fun creerDossier(chemin: String)
    /** Crée un dossier `nom` dans `dossier` et renvoie son chemin. */
    fun creerDossierDans(dossier: String, nom: String): String {
        // An ErreurDistante from creerDossier, for example when the folder already exists, is
        // ignored and the path is still returned. Other exceptions propagate.
        val c = joindreChemin(dossier, nom)
        try { creerDossier(c) } catch (_: ErreurDistante) {}
        return c
    }
    /** Envoie le fichier `nom` dans `dossier`. */
    fun envoyerDans(dossier: String, nom: String, entree: InputStream, taille: Long, progres: (Long) -> Unit) =
        envoyer(joindreChemin(dossier, nom), entree, taille, progres)
    fun supprimer(e: Entree)
    fun renommer(e: Entree, nouveauNom: String)
    val ecriture: Boolean
}
