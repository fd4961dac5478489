package fr.qualefen.homelab

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import java.util.concurrent.Executors
import okhttp3.Request

// Chargement + redimensionnement + cache LRU des images.
object Images {

    // Cache LRU de bitmaps, borné à ~1/8 de la mémoire max de l'app.
    private val cache = object : LruCache<String, Bitmap>(
        (Runtime.getRuntime().maxMemory() / 8).toInt()
    ) {
        // Each entry is weighed in bytes, which matches the byte budget of maxMemory()/8.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    /**
     * At most four downloads run at once; the rest wait in the queue.
     */
    private val pool = Executors.newFixedThreadPool(4)
    private val principal = Handler(Looper.getMainLooper())

    // URLs dont le chargement a échoué : on n'y retente plus.
    private val echecs = HashSet<String>()

    // Charge l'image `url` dans `vue`, décodée avec sous-échantillonnage pour tenir en
    // [largeurMax]. Si l'URL est vide/invalide, la vue est effacée.
    fun charger(url: String, vue: ImageView, largeurMax: Int) {
        // Champ de liaison : permet d'ignorer une image obsolète si la vue a été recyclée.
        vue.tag = url
        // Once a URL has failed, it stays blank for the life of the process.
        if (url.isBlank() || !url.startsWith("http") || synchronized(echecs) { url in echecs }) {
            vue.setImageDrawable(null)
            return
        }

        cache.get(url)?.let { vue.setImageBitmap(it); return }
        // Clears the previous image so a recycled view never shows a stale bitmap while it loads.
        vue.setImageDrawable(null)

        pool.execute {
            val bmp: Bitmap? = try {
                val req = Request.Builder().url(url).build()
                ClientHttp.client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) null else {
                        val octets = resp.body?.bytes() ?: ByteArray(0)
                        // 1) mesure dimensions  2) décode avec sous-échantillonnage puissance de 2
                        val bornes = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        // This pass decodes no pixels and only fills outWidth/outHeight.
                        BitmapFactory.decodeByteArray(octets, 0, octets.size, bornes)
                        var echelle = 1
                        // The scale doubles while half the width still reaches the target (at
                        // least 64). Example: width 2000 with target 300 gives scale 4, so the
                        // image is decoded 500 px wide.
                        while ((bornes.outWidth / (echelle * 2)) >= largeurMax.coerceAtLeast(64)) echelle *= 2
                        val decodage = BitmapFactory.Options().apply { inSampleSize = echelle }
                        BitmapFactory.decodeByteArray(octets, 0, octets.size, decodage)
                    }
                }
            } catch (e: Exception) {
                null
            }
            // An HTTP error, an empty or undecodable body, or an exception all mark the URL as
            // failed.
            if (bmp == null) {
                synchronized(echecs) { echecs.add(url) }
                return@execute
            }
            // The bitmap is cached even if the view has since been given another URL.
            cache.put(url, bmp)
            principal.post {
                // Applique seulement si la vue n'a pas été réutilisée pour une autre image.
                if (vue.tag == url) vue.setImageBitmap(bmp)
            }
        }
    }
}
