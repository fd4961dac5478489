/*
 * Stores file-space connections as a JSON array in private preferences and rebuilds Connexion
 * objects from it on every read. Saving or removing rewrites the whole array, then calls
 * Synchro.modifieServeurs. It also picks the Source class for each connection type, builds the
 * personal-space connection from Identification, and copies streams while reporting progress.
 */
package fr.qualefen.homelab

import android.content.Context
import org.json.JSONArray
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale
import java.util.UUID

object Distant {
    const val ESPACE = "espace"

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("fichiers", Context.MODE_PRIVATE)

    fun connexions(ctx: Context): List<Connexion> {
        // If the stored text is not valid JSON, this gives an empty list instead of throwing.
        val a = try {
            JSONArray(prefs(ctx).getString("connexions", "[]"))
        } catch (e: Exception) {
            JSONArray()
        }
        // Array entries that are not objects are skipped.
        return (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(Connexion::de) }
    }

    fun enregistrer(ctx: Context, c: Connexion) {
        // Any entry with the same id is dropped and the new one is added at the end. Ids stay
        // unique, and an edited connection moves to the last place.
        val l = connexions(ctx).filter { it.id != c.id } + c
        prefs(ctx).edit().putString("connexions", JSONArray(l.map { it.json() }).toString()).apply()
        Synchro.modifieServeurs(ctx)
    }

    fun retirer(ctx: Context, id: String) {
        val l = connexions(ctx).filter { it.id != id }
        prefs(ctx).edit().putString("connexions", JSONArray(l.map { it.json() }).toString()).apply()
        Synchro.modifieServeurs(ctx)
    }

    /**
     * Keeps the first 8 characters of a random UUID, which is its first hex group.
     */
    fun nouvelId() = UUID.randomUUID().toString().take(8)

    /** La connexion « Mon espace », avec les identifiants de l'espace. */
    fun espace(ctx: Context): Connexion {
        val (compte, jeton) = Identification.identifiantsEspace(ctx)
        return Connexion(
            ESPACE, "Mon espace", "",
            Identification.serveur(ctx).removeSuffix("/api") + "", compte, jeton,
        )
    }

    /** Quelle source parle cette connexion (FTP, HTTP, sinon WebDAV). */
    fun source(c: Connexion): Source = when (c.type) {
        "ftp", "ftps" -> Ftp(c)
        "http" -> Http(c)
        else -> WebDav(c)
    }

    fun taille(o: Long): String = when {
        o < 0 -> ""
        o < 1024 -> "$o" + ""
        // Integer division, so 3000 gives 2.
        o < 1024 * 1024 -> "${o / 1024}" + ""
        o < 1024L * 1024 * 1024 -> String.format(Locale.FRANCE, "", o / 1048576.0)
        else -> String.format(Locale.FRANCE, "", o / 1073741824.0)
    }

    /** Recopie un flux vers un autre, en signalant l'avancement régulièrement. */
    internal fun copier(entree: InputStream, sortie: OutputStream, progres: (Long) -> Unit) {
        val tampon = ByteArray(65536)
        var total = 0L
        var dernier = 0L
        while (true) {
            val n = entree.read(tampon)
            if (n < 0) break
            sortie.write(tampon, 0, n)
            total += n
            // With full 64 KiB reads, the first report comes after five reads, since 327680 is
            // more than 262144.
            if (total - dernier > 256 * 1024) {
                dernier = total
                progres(total)
            }
        }
        // Always reports the final total, even 0 for an empty stream.
        progres(total)
    }
}

/** Joint un dossier et un nom par une barre, sans barre aux bords du résultat. */
internal fun joindreChemin(dossier: String, nom: String): String =
    (dossier.trim('/') + "/" + nom).trim('/')
