/*
 * Keeps a record of each offline movie download in private shared preferences, keyed by the movie
 * URL, and lets Android's DownloadManager do the transfer. telechargerVideo asks for confirmation,
 * queues the request into the app's HorsLigne folder, and stores a JSON record with the file name
 * and the download id. estTelecharge and videos read these records back and check them against the
 * file on disk and the DownloadManager status. ecranVideos lists the recorded files and either
 * plays one from its saved position or removes the system entry, the file and the record together.
 */
package fr.qualefen.homelab

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import org.json.JSONObject

/**
 * Téléchargements hors ligne : un film peut être téléchargé tout entier pour être regardé
 * sans Internet.
 *
 * Le travail est confié au « Gestionnaire de téléchargements » Android (DownloadManager) ;
 * l'état d'un téléchargement se relit avec etat().
 */
object HorsLigne {
    /**
     * Each key is a movie URL and each value is the JSON text of its record.
     */
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("hors_ligne", Context.MODE_PRIVATE)

    /** Dossier de l'appli où sont rangés les films. */
    fun dossier(ctx: Context): File = File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "HorsLigne").apply { mkdirs() }

    /**
     * Returns null both when no record exists and when the stored text fails to parse, so callers
     * treat a corrupt record as absent.
     */
    private fun fiche(ctx: Context, url: String): JSONObject? =
        prefs(ctx).getString(url, null)?.let { try { JSONObject(it) } catch (_: Exception) { null } }

    /**
     * Reads the status column for one download id, or returns -1 when the query gives no cursor or
     * no row, for example once the entry has left the system list.
     */
    private fun etat(ctx: Context, id: Long): Int {
        val mgr = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // use closes the cursor even when reading the column throws.
        return mgr.query(DownloadManager.Query().setFilterById(id)).use { c ->
            if (c != null && c.moveToFirst()) c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            else -1
        }
    }

    /** Le film est-il téléchargé en entier (fichier présent, non vide, téléchargement terminé) ? */
    fun estTelecharge(ctx: Context, ch: Chaine): Boolean {
        val f = fiche(ctx, ch.url) ?: return false
        val fichier = File(dossier(ctx), f.optString("fichier"))
        // A file counts as complete when it exists, is non-empty, and its download is not pending,
        // running or paused. An unknown id gives -1 and passes, so a finished file whose system
        // entry is gone still counts.
        return fichier.exists() && fichier.length() > 0 && etat(ctx, f.optLong("")) !in listOf(DownloadManager.STATUS_PENDING, DownloadManager.STATUS_RUNNING, DownloadManager.STATUS_PAUSED)
    }

    /** Tous les films enregistrés dont le fichier existe (terminés ou en cours). -> (film, fichier). */
    fun videos(ctx: Context): List<Pair<Chaine, File>> {
        val out = mutableListOf<Pair<Chaine, File>>()
        // Records that fail to parse or whose file is missing are skipped. Partly written files
        // are kept, which is how downloads still in progress appear in the list.
        for (url in prefs(ctx).all.keys) {
            val o = fiche(ctx, url) ?: continue
            val fichier = File(dossier(ctx), o.optString("fichier"))
            if (!fichier.exists()) continue
            out.add(Chaine(o.optString(""), o.optString("groupe"), url, o.optString("logo"), "film") to fichier)
        }
        return out
    }

    /** Demande confirmation puis lance le téléchargement (le « Gestionnaire de téléchargements » d'Android prend le relais). */
    fun telechargerVideo(a: AppCompatActivity, ch: Chaine) {
        // A movie that is already complete opens the list instead of being downloaded a second
        // time.
        if (estTelecharge(a, ch)) { ecranVideos(a); return }
        // The extension is the text after the last dot, cut to four characters, with only letters
        // and digits kept. For example, "film.mkv?x=1" gives "mkv?x=1", then "mkv?", then "mkv".
        val ext = ch.url.substringAfterLast('.', "").take(4).filter { it.isLetterOrDigit() }.ifBlank { "" }
        // The name is cut to 80 characters before the extension is added.
        val nom = ch.nom.replace(Regex(""), "_").take(80) + "." + (if (ext.isNotBlank()) ext else "")
        // Usable space in the target folder, shown in the dialog so the user can judge whether the
        // movie fits.
        val libre = dossier(a).usableSpace
        Dialogue(a)
            .setTitle("" + ch.nom + "")
            .setMessage("Le film sera gardé dans l'appli pour le regarder sans Internet.\nPlace libre : " + tailleLisible(libre) + "")
            .setPositiveButton("Télécharger") { _, _ ->
                try {
                val mgr = a.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                // The id that enqueue returns is what etat and remove later use to find this
                // download.
                val id = mgr.enqueue(
                    DownloadManager.Request(Uri.parse(ch.url))
                        .setTitle("HubMédia : " + ch.nom)
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        .setDestinationInExternalFilesDir(a, "HorsLigne", nom)
                        .addRequestHeader("User-Agent", "")
                )
                // The record is written only after enqueue succeeds. If enqueue throws, no record
                // is stored and the catch shows the error instead.
                prefs(a).edit().putString(ch.url, JSONObject().put("", ch.nom).put("groupe", ch.groupe).put("logo", ch.logo).put("fichier", nom).put("", id).toString()).apply()
                Toast.makeText(a, "📥 Téléchargement lancé (voir la notification)", Toast.LENGTH_LONG).show()
                Activite.noter(a, "telechargement", ch.nom)
            } catch (e: Exception) { Toast.makeText(a, "Téléchargement impossible : " + e.message, Toast.LENGTH_LONG).show() }
            }
            .setNegativeButton("Annuler", null)
            .show()
    }

    /** Liste des films téléchargés : lecture directe depuis le téléphone, ou suppression. */
    fun ecranVideos(a: AppCompatActivity) {
        val l = videos(a)
        if (l.isEmpty()) { Toast.makeText(a, "Aucun film téléchargé", Toast.LENGTH_SHORT).show(); return }
        // Each row shows the name, the file size as it is when the dialog opens, and a marker when
        // estTelecharge still reports the download as unfinished.
        Dialogue(a)
            .setTitle("📥  Téléchargés (hors ligne)")
            .setItems(l.map { "" + it.first.nom + "" + tailleLisible(it.second.length()) + (if (!estTelecharge(a, it.first)) "  (en cours…)" else "") }.toTypedArray()) { _, i ->
                val (ch, f) = l[i]
                Dialogue(a).setTitle(ch.nom)
                    .setItems(arrayOf("▶  Regarder", "🗑  Supprimer du téléphone")) { _, w ->
                        if (w == 0) {
                            // Playback resumes from the first value of the position saved for the
                            // movie URL, or from zero when none is saved.
                            val position = Iptv.position(a, ch.url)?.first ?: 0L
                            // The local file is played as a playlist with only one entry, built
                            // from the file URI.
                            Lecture.lire(a, Uri.fromFile(f).toString(), ch.nom, listOf(Chaine(ch.nom, ch.groupe, Uri.fromFile(f).toString(), ch.logo, "film")), position)
                        } else {
                            val o = fiche(a, ch.url)
                            // The DownloadManager entry is removed first, then the file and the
                            // record, so the list no longer shows the movie.
                            if (o != null) (a.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).remove(o.optLong(""))
                            f.delete()
                            prefs(a).edit().remove(ch.url).apply()
                            Toast.makeText(a, "Supprimé", Toast.LENGTH_SHORT).show()
                        }
                    }
                    .setNegativeButton("Fermer", null).show()
            }
            .setNegativeButton("Fermer", null)
            .show()
    }
}
