package fr.qualefen.homelab

import android.app.DownloadManager
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Téléchargements faits par le serveur (ex. une vidéo YouTube) : le fichier va dans Mon espace,
 * ou arrive sur le téléphone par le gestionnaire de téléchargements d'Android, puis dans le
 * dossier public Téléchargements.
 */
object Telechargements {
    private val principal = Handler(Looper.getMainLooper())
    /** Un seul suivi à la fois. */
    @Volatile private var suivi = false

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("telechargements", Context.MODE_PRIVATE)

    /** Destination retenue : "espace" ou "telephone" (par défaut). */
    fun destinationParDefaut(ctx: Context): String =
        prefs(ctx).getString("destination", "telephone") ?: "telephone"

    /** Confie l'adresse au serveur ; une destination acceptée devient celle par défaut. */
    fun ajouter(a: AppCompatActivity, url: String, mode: String, origine: String, destination: String,
                fin: (Int, JSONObject?) -> Unit) {
        val corps = JSONObject().put("url", url).put("mode", mode).put("origine", origine)
            .put("destination", destination)
        appel(a, "plus/telechargements/ajouter", corps) { c, r ->
            if (c == 200) prefs(a).edit().putString("destination", destination).apply()
            fin(c, r)
        }
    }

    /** Suit les téléchargements du compte tant qu'il en reste en cours : un fichier fini pour le
     *  téléphone part au gestionnaire de téléchargements, une erreur est signalée (une fois). */
    fun suivre(a: AppCompatActivity) {
        if (suivi) return
        suivi = true
        val ctx = a.applicationContext
        Thread {
            try {
                while (true) {
                    val (code, rep) = Identification.appelDirect(ctx, "plus/telechargements/liste", JSONObject())
                    if (code != 200) break
                    val liste = rep?.optJSONArray("telechargements") ?: JSONArray()
                    var enCours = 0
                    for (i in 0 until liste.length()) {
                        val t = liste.optJSONObject(i) ?: continue
                        val id = t.optString("id")
                        when (t.optString("etat")) {
                            "fini" -> if (t.optString("destination") == "telephone" && !traite(ctx, id)) confier(ctx, t)
                            "erreur" -> if (!traite(ctx, id)) {
                                marquer(ctx, id, null)
                                val msg = t.optString("erreur").ifBlank { "Téléchargement impossible" }
                                principal.post { Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show() }
                            }
                            else -> enCours++
                        }
                    }
                    if (enCours == 0) break
                    SystemClock.sleep(2000)
                }
            } finally { suivi = false }
        }.start()
    }

    private fun traite(ctx: Context, id: String) = id in (prefs(ctx).getStringSet("traites", null) ?: emptySet())

    /** Retient le travail comme traité, et le téléchargement Android qui en ramène le fichier. */
    private fun marquer(ctx: Context, id: String, dm: Pair<Long, String>?) {
        val p = prefs(ctx)
        val e = p.edit().putStringSet("traites", (p.getStringSet("traites", null) ?: emptySet()) + id)
        if (dm != null) e.putString("dm_${dm.first}", dm.second)
        e.apply()
    }

    /** Le gestionnaire de téléchargements ramène le fichier fini dans le dossier de l'appli. */
    private fun confier(ctx: Context, t: JSONObject) {
        val nom = t.optString("nom").substringAfterLast('/').ifBlank { "telechargement" }
        val mgr = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val dm = mgr.enqueue(DownloadManager.Request(Uri.parse(t.optString("lien")))
            .setTitle("HubMédia : $nom")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(ctx, "Telechargements", nom))
        marquer(ctx, t.optString("id"), dm to nom)
    }

    /** Fin d'un téléchargement Android : le fichier passe dans Téléchargements (public). Un
     *  téléchargement qui n'est pas des nôtres est ignoré. */
    fun finEnregistrement(ctx: Context, idTelechargement: Long) {
        val p = prefs(ctx)
        val nom = p.getString("dm_$idTelechargement", null) ?: return
        try {
            val f = File(ctx.getExternalFilesDir("Telechargements") ?: return, nom)
            if (!f.isFile || f.length() == 0L) return
            val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(f.extension.lowercase())
                ?: "application/octet-stream"
            if (Build.VERSION.SDK_INT >= 29) {
                val cr = ctx.contentResolver
                val uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, nom)
                    put(MediaStore.MediaColumns.MIME_TYPE, mime)
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }) ?: return
                try {
                    cr.openOutputStream(uri)!!.use { out -> f.inputStream().use { it.copyTo(out) } }
                    cr.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
                } catch (e: Exception) { cr.delete(uri, null, null); throw e }
            } else {
                @Suppress("DEPRECATION")
                val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                dir.mkdirs()
                f.copyTo(File(dir, nom), overwrite = true)
            }
            f.delete()
        } finally { p.edit().remove("dm_$idTelechargement").apply() }
    }
}
