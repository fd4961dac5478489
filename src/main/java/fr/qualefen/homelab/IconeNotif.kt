package fr.qualefen.homelab

import android.app.Notification
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Icon
import android.os.Build
import androidx.core.app.NotificationCompat

// Petite icône de notification dessinée en pixels blancs :
// carré aux coins arrondis + 4 carrés internes, gardée en cache après le premier dessin.
object IconeNotif {

    private var image: Bitmap? = null

    /**
     * Draws only on the first call and returns the cached bitmap afterwards. The side is 24 dp in
     * pixels, never below 24 px; at density 2.0 it is 48 px.
     */
    fun bitmap(ctx: Context): Bitmap {
        image?.let { return it }
        val d = ctx.resources.displayMetrics.density
        val t = (24f * d).toInt().coerceAtLeast(24)
        val b = Bitmap.createBitmap(t, t, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        val trait = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = t * 0.09f
        }
        val plein = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.FILL }
        // The margin (0.08t) is larger than half the stroke width (0.045t), so the stroked outline
        // stays inside the bitmap.
        val m = t * 0.08f
        c.drawRoundRect(RectF(m, m, t - m, t - m), t * 0.22f, t * 0.22f, trait)
        // The inner squares start at 0.27t and 0.52t and are 0.19t wide, so the grid spans 0.27t
        // to 0.71t, inside the outline.
        val interieur = t * 0.27f; val pas = t * 0.25f; val cote = t * 0.19f
        for (i in 0 until 2) for (j in 0 until 2) {
            val x = interieur + i * pas; val y = interieur + j * pas
            c.drawRoundRect(RectF(x, y, x + cote, y + cote), t * 0.05f, t * 0.05f, plein)
        }
        image = b
        return b
    }

    // Remplace la petite icône par le bitmap dessiné (API 24+) ; en cas d'échec, garde la notification d'origine.
    fun construire(ctx: Context, b: NotificationCompat.Builder): Notification {
        val n = b.build()
        // Below API 24 the compat notification is returned unchanged, because recoverBuilder needs
        // API 24.
        if (Build.VERSION.SDK_INT < 24) return n
        return try {
            Notification.Builder.recoverBuilder(ctx, n)
                .setSmallIcon(Icon.createWithBitmap(bitmap(ctx)))
                .build()
        } catch (e: Exception) {
            n
        }
    }
}
