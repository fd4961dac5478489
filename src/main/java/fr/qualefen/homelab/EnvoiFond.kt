package fr.qualefen.homelab

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import org.json.JSONArray
import org.json.JSONObject

/**
 * Les envois du téléphone vers Mon espace, en arrière-plan. La file est gardée dans les
 * préférences « envois » : ce qui n'est pas parti le reste jusqu'à la relance.
 */
object EnvoiFond {
    private val verrou = Any()
    private var enCours = false
    /** Les rappels des lots en cours, appelés quand la file est vide. */
    private val fins = mutableListOf<() -> Unit>()

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("envois", Context.MODE_PRIVATE)
    private fun file(ctx: Context): JSONArray =
        try { JSONArray(prefs(ctx).getString("file", "[]")) } catch (_: Exception) { JSONArray() }
    private fun garder(ctx: Context, a: JSONArray) { prefs(ctx).edit().putString("file", a.toString()).commit() }

    /** Met les fichiers `uris` en file pour le dossier `chemin` de Mon espace. */
    fun ajouter(ctx: Context, uris: List<Uri>, chemin: String, fin: () -> Unit) {
        synchronized(verrou) {
            val a = file(ctx)
            uris.forEach { a.put(JSONObject().put("uri", it.toString()).put("chemin", chemin)) }
            garder(ctx, a)
            fins += fin
        }
        reprendre(ctx)
    }

    fun enAttente(ctx: Context): Int = synchronized(verrou) { file(ctx).length() }

    /** Lance le fil d'envoi s'il ne tourne pas déjà. */
    fun reprendre(ctx: Context) {
        val app = ctx.applicationContext
        synchronized(verrou) { if (enCours) return; enCours = true }
        Thread { envoyerTout(app) }.start()
    }

    private fun envoyerTout(ctx: Context) {
        var aAppeler = listOf<() -> Unit>()
        while (true) {
            val o = synchronized(verrou) {
                file(ctx).optJSONObject(0) ?: run {
                    enCours = false; aAppeler = fins.toList(); fins.clear(); null }
            } ?: break
            try {
                val uri = Uri.parse(o.getString("uri"))
                val (nom, taille) = infos(ctx, uri)
                ctx.contentResolver.openInputStream(uri)!!.use {
                    Distant.source(Distant.espace(ctx)).envoyerDans(o.getString("chemin"), nom, it, taille) { }
                }
            } catch (e: Exception) {
                // Échec (réseau, espace plein…) : l'envoi reste en file jusqu'à la relance.
                synchronized(verrou) { enCours = false }
                return
            }
            synchronized(verrou) {
                val a = file(ctx)
                if (a.optJSONObject(0)?.toString() == o.toString()) a.remove(0)
                garder(ctx, a)
            }
        }
        aAppeler.forEach { principal.post(it) }
    }

    /** Nom et taille donnés par le fournisseur (-1 si inconnue). */
    private fun infos(ctx: Context, uri: Uri): Pair<String, Long> {
        var nom = uri.lastPathSegment?.substringAfterLast('/') ?: "fichier"; var taille = -1L
        try { ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
            null, null, null)?.use {
            if (it.moveToFirst()) { it.getString(0)?.let { n -> nom = n }
                if (!it.isNull(1)) taille = it.getLong(1) } } } catch (_: Exception) {}
        return nom to taille
    }
}
