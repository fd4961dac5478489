// Stand-in for an outside IPTV provider (the user's subscription or a list the HubMédia server
// hands out), which cannot be reached here. It runs in-process on 127.0.0.1 and a free port and
// serves, from a small catalogue it holds, an M3U list (/get.php) and the Xtream Codes API
// (/player_api.php: user_info with auth, server_info with its time zone, live/vod/series
// categories and streams, get_series_info, get_short_epg and get_simple_data_table with Base64
// titles), plus the media paths (/live, /movie, /series, /timeshift) as a few bytes.
// Every answer is computed from the request and the catalogue.
package fr.qualefen.homelab

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.TimeZone
import java.util.concurrent.Executors

class FournisseurIptv(
    val utilisateur: String = "abonne",
    val mdp: String = "motdepasse",
    /** Fuseau du serveur (server_info.timezone), dans lequel s'expriment les replays. */
    val fuseau: String = "Asia/Tokyo",
) {
    class Categorie(val id: Int, val nom: String, val sorte: String)
    /** Une entrée du catalogue ; sorte "live", "film" ou "serie"; saisons = épisodes par saison. */
    class Element(val id: Int, val nom: String, val categorie: Int, val sorte: String,
                  val ajoute: Long, val note: Double = 0.0, val archive: Int = 0,
                  val saisons: List<Int> = emptyList())

    private val maintenant = System.currentTimeMillis() / 1000
    val categories = listOf(Categorie(1, "Infos", "live"), Categorie(2, "Sport", "live"),
        Categorie(10, "Comédies", "film"), Categorie(11, "Action", "film"),
        Categorie(20, "Drames", "serie"), Categorie(21, "Policiers", "serie"))
    val catalogue = listOf(
        Element(1, "Info Continue", 1, "live", maintenant - 90 * 86400, archive = 3),
        Element(2, "euro Actu", 1, "live", maintenant - 50 * 86400),
        Element(3, "Sport Direct", 2, "live", maintenant - 10 * 86400, archive = 2),
        Element(101, "Le Dîner", 10, "film", maintenant - 30 * 86400, 7.5),
        Element(102, "bienvenue", 10, "film", maintenant - 2 * 86400, 6.1),
        Element(103, "Course Folle", 11, "film", maintenant - 5 * 86400, 8.2),
        Element(104, "Ciel Rouge", 10, "film", maintenant - 1 * 86400, 8.2),
        Element(201, "Les Vagues", 20, "serie", maintenant - 3 * 86400, 7.9, saisons = listOf(3, 2)),
        Element(202, "Enquête", 21, "serie", maintenant - 8 * 86400, 8.8, saisons = listOf(2)),
    )

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val adresse: String get() = "http://127.0.0.1:${http.address.port}"
    /** L'adresse de la liste M3U de l'abonné. */
    val m3u: String get() = "$adresse/get.php?username=$utilisateur&password=$mdp&type=m3u_plus"

    init {
        http.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        http.createContext("/") { ex ->
            try { traiter(ex) } catch (e: Exception) {
                try { envoyer(ex, 500, e.toString()) } catch (_: Exception) {}
            } finally { ex.close() }
        }
    }

    fun demarrer(): FournisseurIptv { http.start(); return this }
    fun arreter() = http.stop(0)

    private fun envoyer(ex: HttpExchange, code: Int, texte: String, type: String = "application/json") {
        val o = texte.toByteArray()
        ex.responseHeaders.set("Content-Type", "$type; charset=utf-8")
        ex.sendResponseHeaders(code, if (o.isEmpty()) -1 else o.size.toLong())
        if (o.isNotEmpty()) ex.responseBody.write(o)
    }

    private fun parametres(ex: HttpExchange): Map<String, String> =
        (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    private fun traiter(ex: HttpExchange) {
        val chemin = ex.requestURI.path
        val p = parametres(ex)
        val bons = p["username"] == utilisateur && p["password"] == mdp
        when {
            chemin == "/get.php" -> if (bons) envoyer(ex, 200, listeM3u(), "audio/x-mpegurl") else envoyer(ex, 401, "")
            chemin == "/player_api.php" -> {
                val action = p["action"].orEmpty()
                if (!bons) return if (action.isEmpty()) envoyer(ex, 200, JSONObject()
                    .put("user_info", JSONObject().put("auth", 0)).toString()) else envoyer(ex, 401, "")
                envoyer(ex, 200, api(action, p))
            }
            Regex("^/(live|movie|series|timeshift)/").containsMatchIn(chemin) -> {
                val s = chemin.split('/')
                if (s.getOrNull(2) != utilisateur || s.getOrNull(3) != mdp) return envoyer(ex, 401, "")
                // Every media path, /timeshift included, answers with the text "VIDEO <last path
                // segment> " repeated 64 times and labelled video/mp2t in this stub, whatever the
                // stream, where a real Xtream Codes provider sends the stream's actual audio and
                // video.
                envoyer(ex, 200, "VIDEO ${chemin.substringAfterLast('/')} ".repeat(64), "video/mp2t")
            }
            else -> envoyer(ex, 404, "")
        }
    }

    private fun base(e: Element) = when (e.sorte) {
        "live" -> "$adresse/live/$utilisateur/$mdp/${e.id}.ts"
        else -> "$adresse/movie/$utilisateur/$mdp/${e.id}.mp4"
    }

    /** La liste M3U : chaînes, films, et un épisode par saison des séries. */
    private fun listeM3u(): String = buildString {
        append("#EXTM3U\n")
        for (e in catalogue) {
            val groupe = categories.first { it.id == e.categorie }.nom
            if (e.sorte == "serie") e.saisons.forEachIndexed { i, _ ->
                append("#EXTINF:-1 tvg-logo=\"\" group-title=\"$groupe\",${e.nom} S${i + 1}E1\n")
                append("$adresse/series/$utilisateur/$mdp/${e.id * 100 + (i + 1) * 10 + 1}.mp4\n")
            } else {
                append("#EXTINF:-1 tvg-id=\"${e.id}\" tvg-logo=\"\" group-title=\"$groupe\",${e.nom}\n")
                append(base(e) + "\n")
            }
        }
    }

    private fun api(action: String, p: Map<String, String>): String = when (action) {
        "" -> JSONObject()
            .put("user_info", JSONObject().put("username", utilisateur).put("password", mdp).put("auth", 1)
                .put("status", "Active").put("exp_date", (maintenant + 365 * 86400).toString())
                .put("max_connections", "1").put("active_cons", "0"))
            .put("server_info", JSONObject().put("url", "127.0.0.1").put("port", http.address.port.toString())
                .put("timezone", fuseau).put("timestamp_now", System.currentTimeMillis() / 1000)).toString()
        "get_live_categories" -> categoriesDe("live")
        "get_vod_categories" -> categoriesDe("film")
        "get_series_categories" -> categoriesDe("serie")
        "get_live_streams" -> JSONArray(catalogue.filter { it.sorte == "live" }.mapIndexed { i, e ->
            JSONObject().put("num", i + 1).put("name", e.nom).put("stream_type", "live").put("stream_id", e.id)
                .put("stream_icon", "").put("epg_channel_id", "ch${e.id}").put("added", e.ajoute.toString())
                .put("category_id", e.categorie.toString()).put("tv_archive", if (e.archive > 0) 1 else 0)
                .put("tv_archive_duration", e.archive)
        }).toString()
        "get_vod_streams" -> JSONArray(catalogue.filter { it.sorte == "film" }.mapIndexed { i, e ->
            JSONObject().put("num", i + 1).put("name", e.nom).put("stream_type", "movie").put("stream_id", e.id)
                .put("stream_icon", "").put("rating", e.note.toString()).put("added", e.ajoute.toString())
                .put("category_id", e.categorie.toString()).put("container_extension", "mp4")
        }).toString()
        "get_series" -> JSONArray(catalogue.filter { it.sorte == "serie" }.mapIndexed { i, e ->
            JSONObject().put("num", i + 1).put("name", e.nom).put("series_id", e.id).put("cover", "")
                .put("rating", e.note.toString()).put("last_modified", e.ajoute.toString())
                .put("category_id", e.categorie.toString())
        }).toString()
        "get_series_info" -> infosSerie(p["series_id"]?.toIntOrNull())
        "get_short_epg" -> epg(p["stream_id"]?.toIntOrNull(), p["limit"]?.toIntOrNull() ?: 4, court = true)
        "get_simple_data_table" -> epg(p["stream_id"]?.toIntOrNull(), Int.MAX_VALUE, court = false)
        else -> JSONObject().toString()
    }

    private fun categoriesDe(sorte: String) = JSONArray(categories.filter { it.sorte == sorte }.map {
        JSONObject().put("category_id", it.id.toString()).put("category_name", it.nom).put("parent_id", 0)
    }).toString()

    private fun infosSerie(id: Int?): String {
        val e = catalogue.firstOrNull { it.id == id && it.sorte == "serie" } ?: return JSONArray().toString()
        val episodes = JSONObject()
        e.saisons.forEachIndexed { i, n ->
            val s = i + 1
            episodes.put(s.toString(), JSONArray((1..n).map { k ->
                JSONObject().put("id", (e.id * 100 + s * 10 + k).toString()).put("episode_num", k)
                    .put("title", "${e.nom} - S${s}E$k").put("container_extension", "mp4").put("season", s)
            }))
        }
        return JSONObject().put("info", JSONObject().put("name", e.nom).put("cover", "").put("rating", e.note.toString())
                .put("plot", "${e.nom} : ${e.saisons.size} saisons").put("genre", categories.first { it.id == e.categorie }.nom))
            .put("seasons", JSONArray(e.saisons.indices.map { JSONObject().put("season_number", it + 1) }))
            .put("episodes", episodes).toString()
    }

    /** Les émissions d'hier, d'aujourd'hui et de demain (heure du serveur), d'une heure chacune. */
    fun emissions(id: Int): List<Triple<Long, Long, String>> {
        val e = catalogue.first { it.id == id }
        val tz = TimeZone.getTimeZone(fuseau)
        val maintenantMs = System.currentTimeMillis()
        val hier = (maintenantMs + tz.getOffset(maintenantMs)) / 86_400_000 * 86_400 - tz.getOffset(maintenantMs) / 1000 - 86_400
        // The guide in this stub is made up: 72 one-hour programmes numbered from 0, starting at
        // midnight yesterday in the server's time zone and the same for every live channel but for
        // its name, where a real provider's guide follows its channels' actual schedules.
        return (0 until 72).map { h ->
            Triple(hier + h * 3600L, hier + (h + 1) * 3600L, "${e.nom} : émission n°$h")
        }
    }

    private fun epg(id: Int?, limite: Int, court: Boolean): String {
        if (catalogue.none { it.id == id && it.sorte == "live" }) return JSONObject().put("epg_listings", JSONArray()).toString()
        val maintenant = System.currentTimeMillis() / 1000
        val b64 = { s: String -> Base64.getEncoder().encodeToString(s.toByteArray()) }
        val l = emissions(id!!).filter { !court || it.second > maintenant }.take(limite)
        return JSONObject().put("epg_listings", JSONArray(l.mapIndexed { i, (debut, fin, titre) ->
            JSONObject().put("id", "$id$i").put("epg_id", "ch$id").put("title", b64(titre))
                .put("description", b64("Le programme « $titre »")).put("lang", "fr")
                .put("start_timestamp", debut.toString()).put("stop_timestamp", fin.toString())
                .put("now_playing", if (maintenant in debut until fin) 1 else 0)
                .put("has_archive", if (fin <= maintenant) 1 else 0)
        })).toString()
    }
}
