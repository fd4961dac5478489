/*
 * Fetches a channel's programme listing from an Xtream account, caches it per stream for fifteen
 * minutes, and picks the current and next show from it. Builds catch-up stream URLs whose start
 * time is written in the server's timezone, which is read once per account and cached. Show
 * reminders are kept as a JSON array in shared preferences, keyed by stream id and start time.
 * Toggling a reminder adds or removes the entry and schedules or cancels an alarm five minutes
 * before the start, and reprogrammer re-registers alarms for stored future reminders. Emission
 * times are Unix seconds, while alarms use milliseconds.
 */
package fr.qualefen.homelab

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/* Guide des programmes (EPG) et catch-up TV (lecture d'une émission passée
   via l'archive Xtream : …/timeshift/user/mdp/duree/YYYY-MM-DD:HH-MM/id.ts). */
object Guide {

    /**
     * Cache lifetime in milliseconds: 15 × 60 × 1000 = 900000.
     */
    private const val TTL = 15 * 60 * 1000L

    /**
     * Keyed by stream id; each value pairs the fetch time in milliseconds with the listing.
     */
    private val cacheEpg = HashMap<String, Pair<Long, List<Emission>>>()
    /**
     * Account id to server timezone id; unlike cacheEpg it is used without synchronization.
     */
    private val fuseaux = HashMap<String, String>()

    /**
     * Titles and descriptions arrive Base64-encoded; text that fails to decode is returned
     * unchanged.
     */
    private fun decodeBase64(s: String): String = try {
        String(Base64.decode(s, Base64.DEFAULT), Charsets.UTF_8)
    } catch (_: Exception) { s }

    private fun lireListe(o: JSONObject): List<Emission> {
        val l = o.optJSONArray("epg_listings") ?: return emptyList()
        val res = ArrayList<Emission>()
        for (i in 0 until l.length()) {
            val e = l.optJSONObject(i) ?: continue
            val debut = e.optLong("start_timestamp", 0)
            val fin = e.optLong("stop_timestamp", 0)
            // Entries without a positive start are dropped; a missing or non-increasing stop gets
            // a one-hour default, so start 1000 with stop 0 becomes 1000..4600.
            if (debut <= 0) continue
            res.add(Emission(debut, if (fin > debut) fin else debut + 3600,
                decodeBase64(e.optString("title")).trim(),
                decodeBase64(e.optString("description")).trim()))
        }
        // Sorted by start so that maintenant can treat the entry after the current one as the next
        // show.
        res.sortBy { it.debut }
        return res
    }

    fun emissions(c: CompteIptv, ch: Chaine): List<Emission> {
        if (c.type != "xtream" || ch.url.isEmpty()) return emptyList()
        val id = Iptv.idFlux(ch.url)
        val p = synchronized(cacheEpg) { cacheEpg[id] }
        if (p != null && System.currentTimeMillis() - p.first < TTL) return p.second
        // The full table is tried first; on error or an empty result, the short EPG limited to 12
        // entries is used.
        var res = try {
            lireListe(JSONObject(Iptv.api(c, "get_simple_data_table&stream_id=$id")))
        } catch (_: Exception) { emptyList() }
        if (res.isEmpty()) res = try {
            lireListe(JSONObject(Iptv.api(c, "get_short_epg&stream_id=$id&limit=12")))
        } catch (_: Exception) { emptyList() }
        // Even an empty result is stored, so a channel with no guide is not re-queried until the
        // TTL passes.
        synchronized(cacheEpg) { cacheEpg[id] = System.currentTimeMillis() to res }
        return res
    }

    /* (en cours, suivante) d'après l'instant présent. */
    fun maintenant(l: List<Emission>): Pair<Emission?, Emission?> {
        val now = System.currentTimeMillis() / 1000
        // until excludes fin, so a show ending exactly now is not current; in a gap, current is
        // null and the first later show is returned as next.
        val i = l.indexOfFirst { now in it.debut until it.fin }
        if (i < 0) return null to l.firstOrNull { it.debut > now }
        return l[i] to l.getOrNull(i + 1)
    }

    fun heure(s: Long): String = SimpleDateFormat("HH:mm", Locale.FRANCE)
        .format(Date(s * 1000))

    /* ---------- Catch-up ---------- */

    /* Le timeshift Xtream s'exprime dans le fuseau HORAIRE DU SERVEUR.
       On le lit dans les infos du serveur et on le met en cache par compte. */
    private fun fuseau(c: CompteIptv): TimeZone {
        // Any failure yields an empty string, which is also cached, so that account keeps the
        // device timezone without retrying.
        val id = fuseaux[c.id] ?: try {
            val srv = JSONObject(Iptv.api(c, "")).optJSONObject("server_info")
            srv?.optString("timezone") ?: ""
        } catch (_: Exception) { "" }.also { fuseaux[c.id] = it }
        return if (id.isBlank()) TimeZone.getDefault() else TimeZone.getTimeZone(id)
    }

    fun urlReplay(c: CompteIptv, ch: Chaine, debut: Long, minutes: Int): String {
        val base = c.url.trimEnd('/')
        // Locale.US keeps the digits ASCII; the pattern produces the year-month-day:hour-minute
        // path segment.
        val f = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US)
        f.timeZone = fuseau(c)
        // Credentials are URL-encoded because they become path segments.
        return "$base/timeshift/${enc(c.utilisateur)}/${enc(c.mdp)}/$minutes/" +
            "${f.format(Date(debut * 1000))}/${Iptv.idFlux(ch.url)}.ts"
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    fun replayPossible(c: CompteIptv?, ch: Chaine): Boolean =
        c != null && c.type == "xtream" && ch.sorte == "live" && ch.archive > 0

    /* ---------- Rappels d'émissions ---------- */

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("rappels_iptv", Context.MODE_PRIVATE)

    fun rappels(ctx: Context): List<JSONObject> {
        val a = try { JSONArray(prefs(ctx).getString("liste", "[]")) } catch (_: Exception) { JSONArray() }
        val now = System.currentTimeMillis() / 1000
        // Reminders that started more than 600 s (10 minutes) ago are hidden here, and they leave
        // storage only when basculerRappel next rewrites the list.
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }
            .filter { it.optLong("debut") > now - 600 }
    }

    /**
     * The key's hashCode is the PendingIntent request code, so the same show always maps to the
     * same alarm.
     */
    private fun cle(ch: Chaine, e: Emission) = "${Iptv.idFlux(ch.url)}_${e.debut}"

    fun aRappel(ctx: Context, ch: Chaine, e: Emission): Boolean =
        rappels(ctx).any { it.optString("cle") == cle(ch, e) }

    fun basculerRappel(ctx: Context, ch: Chaine, e: Emission): Boolean {
        val l = rappels(ctx).toMutableList()
        val cle = cle(ch, e)
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Rebuilds the intent with the same request code and target class used at scheduling, so
        // cancel matches the earlier alarm.
        fun intention(o: JSONObject) = PendingIntent.getBroadcast(ctx, o.optString("cle").hashCode(),
            Intent(ctx, RappelEmission::class.java)
                .putExtra("titre", o.optString("titre"))
                .putExtra("chaine", o.optString("chaine"))
                .putExtra("debut", o.optLong("debut"))
                .putExtra("cle", o.optString("cle")),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val existant = l.find { it.optString("cle") == cle }
        // Returns false after removing a reminder and true after adding one.
        return if (existant != null) {
            am.cancel(intention(existant))
            l.remove(existant)
            prefs(ctx).edit().putString("liste", JSONArray(l).toString()).apply()
            false
        } else {
            val o = JSONObject().put("cle", cle).put("titre", e.titre)
                .put("chaine", ch.nom).put("url", ch.url).put("debut", e.debut)
            l.add(o)
            prefs(ctx).edit().putString("liste", JSONArray(l).toString()).apply()
            // Fires five minutes before the start but never sooner than 5 s from now, so a show
            // starting in 2 minutes gets its alarm in 5 s.
            val quand = maxOf(e.debut * 1000 - 5 * 60 * 1000, System.currentTimeMillis() + 5000)
            // From API 23, setAndAllowWhileIdle lets the alarm fire while the device is idle.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, quand, intention(o))
            else am.set(AlarmManager.RTC_WAKEUP, quand, intention(o))
            true
        }
    }

    /**
     * Unlike basculerRappel, reminders whose trigger time has passed are skipped rather than fired
     * 5 s later.
     */
    fun reprogrammer(ctx: Context) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        for (o in rappels(ctx)) {
            val quand = o.optLong("debut") * 1000 - 5 * 60 * 1000
            if (quand <= System.currentTimeMillis()) continue
            val pi = PendingIntent.getBroadcast(ctx, o.optString("cle").hashCode(),
                Intent(ctx, RappelEmission::class.java)
                    .putExtra("titre", o.optString("titre"))
                    .putExtra("chaine", o.optString("chaine"))
                    .putExtra("debut", o.optLong("debut"))
                    .putExtra("cle", o.optString("cle")),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, quand, pi)
            else am.set(AlarmManager.RTC_WAKEUP, quand, pi)
        }
    }
}
