package fr.qualefen.homelab

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * La salle des matchs : mémoire du « mes équipes », cache du programme et
 * rappels des coups d'envoi (alarme locale).
 */
object Foot {

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("foot", Context.MODE_PRIVATE)

    /** Horodatage (ms) d'une chaîne ISO ("yyyy-MM-dd'T'HH:mm", heure de Paris) ; 0 si illisible. */
    fun debut(iso: String): Long = try {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.FRANCE)
            .apply { timeZone = TimeZone.getTimeZone("Europe/Paris") }
            .parse(iso)?.time ?: 0L
    } catch (_: Exception) { 0L }

    /** Clé stable d'un match (ensemble des rappels + code de l'alarme). */
    fun cle(m: JSONObject) = m.optString("debut") + "|" + m.optString("nom")

    // ---- mes équipes suivies ------------------------------------------------

    fun equipes(ctx: Context): Set<String> =
        prefs(ctx).getStringSet("equipes", emptySet()) ?: emptySet()

    fun suivre(ctx: Context, equipe: String, oui: Boolean) {
        val s = equipes(ctx).toMutableSet()
        if (oui) s.add(equipe) else s.remove(equipe)
        prefs(ctx).edit().putStringSet("equipes", s).apply()
    }

    // ---- cache du programme -------------------------------------------------

    fun memoriser(ctx: Context, json: String) =
        prefs(ctx).edit().putString("programme", json).apply()

    fun dernier(ctx: Context): JSONObject? =
        prefs(ctx).getString("programme", null)?.let { try { JSONObject(it) } catch (_: Exception) { null } }

    // ---- rappels ------------------------------------------------------------

    fun aUnRappel(ctx: Context, m: JSONObject): Boolean =
        (prefs(ctx).getStringSet("rappels", emptySet()) ?: emptySet()).contains(cle(m))

    /**
     * Pose ou retire le rappel 15 min avant le match. False si le rappel
     * tomberait déjà dans le passé (rien n'est posé), true sinon.
     */
    fun basculerRappel(ctx: Context, m: JSONObject): Boolean {
        val cle = cle(m)
        // Edits go to a copy, because the set returned by SharedPreferences must not be changed in
        // place.
        val rappels = (prefs(ctx).getStringSet("rappels", emptySet()) ?: emptySet()).toMutableSet()
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val e = m.optJSONArray("equipes")
        val titre = if (e != null && e.length() == 2)
            "${e.optString(0)} – ${e.optString(1)}" else m.optString("nom")
        val chaines = m.optJSONArray("chaines")
            ?.let { c -> (0 until c.length()).joinToString(", ") { c.optString(it) } } ?: ""
        val intent = Intent(ctx, RappelMatch::class.java)
            .putExtra("titre", "🏆 $titre dans 15 minutes")
            .putExtra("texte", listOf(m.optString("competition"), chaines)
                .filter { it.isNotBlank() }.joinToString(" · "))
            .putExtra("cle", cle)
        // The request code comes from the key, so the same match gets the same PendingIntent and
        // cancel reaches the alarm set earlier.
        val pi = PendingIntent.getBroadcast(ctx, cle.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        if (cle in rappels) {
            am.cancel(pi)
            rappels.remove(cle)
        } else {
            // That is 900,000 ms before kick-off.
            val quand = debut(m.optString("debut")) - 15 * 60_000
            // An unreadable start gives 0, so this returns false. Nothing is saved and no pruning
            // happens.
            if (quand < System.currentTimeMillis()) return false
            // The alarm can fire while the device is idle, but its timing is not exact.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, quand, pi)
            rappels.add(cle)
        }
        // Au passage : on jette les rappels vieux de plus de 6 h.
        val limite = System.currentTimeMillis() - 6 * 3600_000
        // Keys begin with the "debut" string, so this recovers the match start. The limit is
        // 21,600,000 ms, and unparsable keys give 0, so they are always dropped.
        rappels.removeAll { debut(it.substringBefore("|")) < limite }
        prefs(ctx).edit().putStringSet("rappels", rappels).apply()
        return true
    }

    /** Retire un rappel de la liste une fois qu'il est passé. */
    fun rappelPasse(ctx: Context, cle: String) {
        val rappels = (prefs(ctx).getStringSet("rappels", emptySet()) ?: emptySet()).toMutableSet()
        rappels.remove(cle)
        prefs(ctx).edit().putStringSet("rappels", rappels).apply()
    }
}
