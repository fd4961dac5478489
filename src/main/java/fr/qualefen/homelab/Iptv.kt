/*
 * Keeps IPTV accounts, favourites, watch history, playback positions and free-form settings in
 * shared preferences, and loads channel lists either from an Xtream Codes server's player_api.php
 * or by parsing an M3U playlist. chaines serves a per-account JSON file in filesDir while it is
 * under 12 hours old; otherwise it downloads through telecharger and rewrites that file, and
 * enregistrer and retirer delete it so the next read downloads again. Series details go through an
 * in-memory LruCache, a disk file in cacheDir and a four-thread background preloader, all held by
 * this singleton and shared by every caller. Server failures reach callers as ErreurDistante with
 * a user-facing message, and changes to accounts, favourites and shared positions are reported to
 * Synchro.
 */
package fr.qualefen.homelab

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.net.URLEncoder
import java.util.HashMap
import java.util.HashSet
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Connexions IPTV (Xtream Codes ou liste M3U) et lecture des chaînes.
 * La liste des chaînes est mise en cache 12 h.
 */
object Iptv {

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("", Context.MODE_PRIVATE)

    // --- comptes ---
    fun comptes(ctx: Context): List<CompteIptv> {
        // A missing or unparsable stored value gives an empty list instead of an exception, and
        // array entries that are not JSON objects are skipped.
        val array = try { JSONArray(prefs(ctx).getString("comptes", "[]")) } catch (e: Exception) { JSONArray() }
        return (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let(CompteIptv::de) }
    }

    fun enregistrer(ctx: Context, c: CompteIptv) {
        // Drops any account with the same id and appends the new one, so saving an existing
        // account also moves it to the end of the list.
        val l = comptes(ctx).filter { it.id != c.id } + c
        prefs(ctx).edit().putString("comptes", JSONArray(l.map { it.json() }).toString()).apply()
        // The cached channel file is deleted so that chaines downloads again with the new account
        // settings instead of serving the old list.
        cache(ctx, c.id).delete()
        Synchro.modifieIptv(ctx)
    }

    fun retirer(ctx: Context, id: String) {
        // An unknown id leaves the list unchanged, and deleting a cache file that does not exist
        // is harmless.
        val l = comptes(ctx).filter { it.id != id }
        prefs(ctx).edit().putString("comptes", JSONArray(l.map { it.json() }).toString()).apply()
        cache(ctx, id).delete()
        Synchro.modifieIptv(ctx)
    }

    // --- favoris ---
    fun favoris(ctx: Context): Set<String> =
        prefs(ctx).getStringSet("favoris", emptySet()) ?: emptySet()

    /** Ajoute ou retire un favori ; renvoie true si c'est maintenant un favori. */
    fun basculerFavori(ctx: Context, url: String): Boolean {
        // Works on a copy because the set returned by getStringSet must not be modified in place.
        val f = favoris(ctx).toMutableSet()
        // add returns false when the URL is already present, and that case removes it, so each
        // call toggles. Example: with favourites {a}, toggling a removes it and returns false.
        val ajout = f.add(url)
        if (!ajout) f.remove(url)
        prefs(ctx).edit().putStringSet("favoris", f).apply()
        Synchro.modifieFavoris(ctx)
        return ajout
    }

    fun choisirCompte(ctx: Context, id: String) {
        prefs(ctx).edit().putString("compte", id).apply()
    }

    fun compteCourant(ctx: Context): CompteIptv? {
        // compte choisi s'il existe encore, sinon le premier de la liste
        val l = comptes(ctx)
        // If the chosen id no longer matches any account, this falls back to the first account,
        // and it returns null only when no account exists.
        return l.firstOrNull { it.id == prefs(ctx).getString("compte", "") } ?: l.firstOrNull()
    }

    /** Dernières chaînes ouvertes, les plus récentes d'abord. */
    fun historique(ctx: Context): List<Chaine> {
        // Same tolerant parsing as comptes: unreadable history gives an empty list, and the kind
        // defaults to "live" when absent.
        val array = try { JSONArray(prefs(ctx).getString("historique", "[]")) } catch (e: Exception) { JSONArray() }
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
            .map { o -> Chaine(o.optString(""), o.optString(""), o.optString(""),
                o.optString(""), o.optString("", "live"), o.optString("")) }
    }

    fun effacerHistorique(ctx: Context) = prefs(ctx).edit().remove("historique").apply()

    // --- réglages ---
    fun reglage(ctx: Context, cle: String, defaut: String): String =
        prefs(ctx).getString("$cle", defaut) ?: defaut
    /**
     * Stores a plain string setting under the caller's key, read back by reglage with its default.
     */
    fun regler(ctx: Context, cle: String, v: String) {
        prefs(ctx).edit().putString("$cle", v).apply()
    }
    fun ensemble(ctx: Context, cle: String): Set<String> =
        prefs(ctx).getStringSet("$cle", emptySet()) ?: emptySet()
    /**
     * Same toggle logic as basculerFavori, but with no Synchro notification. It returns true when
     * the value is now in the set.
     */
    fun basculer(ctx: Context, cle: String, v: String): Boolean {
        val s = ensemble(ctx, cle).toMutableSet()
        val ajout = s.add(v)
        if (!ajout) s.remove(v)
        prefs(ctx).edit().putStringSet("$cle", s).apply()
        return ajout
    }
    fun viderEnsemble(ctx: Context, cle: String) =
        prefs(ctx).edit().remove("$cle").apply()

    /** Mémorise l'ordre voulu des favoris. */
    fun ordonnerFavoris(ctx: Context, cles: List<String>) {
        // Saves the keys in the given order as a JSON array that dansOrdreFavoris reads back.
        prefs(ctx).edit().putString("ordre_favoris", JSONArray(cles).toString()).apply()
    }

    /** Classe une liste selon cet ordre ; les éléments inconnus restent en fin. */
    fun <T> dansOrdreFavoris(ctx: Context, l: List<T>, cle: (T) -> String): List<T> {
        // Unreadable stored order behaves like an empty order, so every element counts as unknown
        // and the list keeps its order.
        val a = try { JSONArray(prefs(ctx).getString("ordre_favoris", "[]")) } catch (e: Exception) { JSONArray() }
        val rang = HashMap<String, Int>()
        // Maps each key to its index in the saved order; if a key appears twice, its later index
        // wins.
        for (i in 0 until a.length()) rang[a.optString(i)] = i
        // sortedBy is stable, so unknown elements (rank Int.MAX_VALUE) keep their relative order
        // at the end. Example: order [b, a] and list [a, c, b] give [b, a, c].
        return l.sortedBy { rang[cle(it)] ?: Int.MAX_VALUE }
    }

    // --- reprise / continuer à regarder -------------------------------------
    private fun positions(ctx: Context) =
        ctx.getSharedPreferences("iptv_positions", Context.MODE_PRIVATE)

    /** ensemble des vidéos déjà commencées */
    fun commences(ctx: Context): Set<String> =
        positions(ctx).all.keys.filter { position(ctx, it) != null }.toSet()

    /** Place la chaîne en tête de l'historique (40 dernières au plus). */
    fun noterVu(ctx: Context, ch: Chaine) {
        // Removes earlier entries for the same URL. When the new entry has an empty URL, as Xtream
        // series entries do, it matches on the series id instead. The new entry then goes first.
        val l = listOf(ch) + historique(ctx).filterNot { it.url == ch.url && (ch.url.isNotEmpty() || it.serie == ch.serie) }
        // Only the 40 most recent entries are written back.
        prefs(ctx).edit().putString("historique", JSONArray(l.take(40).map { c -> JSONObject()
            .put("", c.nom).put("", c.groupe).put("", c.url).put("", c.logo).put("", c.sorte)
            .put("", c.serie) }).toString()).apply()
    }

    /** (position, durée) mémorisées pour cette vidéo, si elle est à reprendre. */
    fun position(ctx: Context, url: String): Pair<Long, Long>? {
        // The value has the form "position/duration/timestamp" in milliseconds, as written by
        // memoriserPosition. Missing or non-numeric parts read as 0.
        val v = positions(ctx).getString(url, null) ?: return null
        val p = v.split("/")
        val pos = p.getOrNull(0)?.toLongOrNull() ?: 0L
        // Resumes only past 30 s and before the last minute. Example: duration 3,600,000 and
        // position 3,560,000 exceeds 3,540,000, so the result is null.
        val dur = p.getOrNull(1)?.toLongOrNull() ?: 0L
        // pas la peine de reprendre les tout débuts (< 30 s) ni une fin déjà vue
        return if (pos > 30_000 && dur > 0 && pos < dur - 60_000) pos to dur else null
    }

    fun memoriserPosition(ctx: Context, url: String, pos: Long, duree: Long, partager: Boolean = false) {
        // A zero or negative duration, for example an unknown length, leaves nothing stored.
        if (duree <= 0) return
        // Example: duration 100,000 and position 50,000 exceeds 40,000, so a video this short
        // counts as finished once it is halfway through.
        val fini = pos > duree - 60_000        // dernière minute atteinte
        // A finished video or one under 30 s is stored with position 0, so position later returns
        // null and commences leaves it out.
        val conserve = if (fini || pos < 30_000) 0L else pos
        // vidéo finie : ajoutée à l'ensemble si elle n'y est pas encore
        if (fini && !ensemble(ctx, "").contains(url)) basculer(ctx, "", url)
        // The third field records when the position was saved; position ignores it.
        positions(ctx).edit().putString(url, "$conserve/$duree/${System.currentTimeMillis()}").apply()
        // Only shared saves notify Synchro and refresh the widget. A widget failure is swallowed
        // so that saving a position never throws because of it.
        if (partager) {
            Synchro.modifiePositions(ctx)
            try { WidgetReprise.toutMettreAJour(ctx) } catch (e: Exception) {}
        }
    }

    // --- serveur Xtream ---
    private fun encode(s: String) = URLEncoder.encode(s, "UTF-8")

    /** appel brut de l'API Xtream, renvoie le JSON texte */
    fun api(c: CompteIptv, action: String): String =
        telecharger("${c.url.trimEnd(*charArrayOf())}/player_api.php?username=${encode(c.utilisateur)}" +
            "&password=${encode(c.mdp)}&action=$action")

    /** identifiant Xtream du flux (dernier segment de l'URL, sans extension) */
    fun idFlux(url: String) = url.substringAfterLast('/').substringBefore('.')

    // fiches films/séries mémorisées
    private val memoFilms = android.util.LruCache<String, JSONObject>(150)
    /**
     * Both LRU caches are keyed "accountId_id" and count entries, not bytes: 150 film fiches and
     * 60 series fiches, shared by all accounts for the life of the process.
     */
    private val memoSeries = android.util.LruCache<String, JSONObject>(60)

    /** fiche info d'un film Xtream, mémorisée par compte et par flux */
    fun ficheFilm(c: CompteIptv, ch: Chaine): JSONObject? {
        // Only Xtream accounts have an info API; M3U accounts always get null.
        if (c.type != "xtream") return null
        val cle = "${c.id}_${idFlux(ch.url)}"
        // A memory hit skips the network. Only non-null fiches are stored, so a failed lookup is
        // tried again on the next call.
        memoFilms.get(cle)?.let { return it }
        val fiche = try {
            // The fiche is the response's "info" object; any network or parse error becomes null.
            val r = JSONObject(api(c, "" + idFlux(ch.url)))
            r.optJSONObject("info")
        } catch (e: Exception) { null }
        fiche?.let { memoFilms.put(cle, it) }
        return fiche
    }

    /** fiche d'une série (champ "info" de get_series_info) */
    fun ficheSerie(c: CompteIptv, idSerie: String): JSONObject? {
        // Unlike infosSerie this is not cached, and any failure gives null.
        return try {
            JSONObject(api(c, "get_series_info&series_id=$idSerie")).optJSONObject("info")
        } catch (e: Exception) { null }
    }

    /** 1ers titres du programme de cette chaîne (get_short_epg, titres encodés
     *  en Base64, une ligne par programme) */
    fun programme(c: CompteIptv, ch: Chaine): List<String> {
        return try {
            // This return leaves the whole function with an empty list for M3U accounts.
            if (c.type != "xtream") return emptyList()
            val listings = JSONObject(
                api(c, "get_short_epg&stream_id=${idFlux(ch.url)}&limit=2")
            ).optJSONArray("epg_listings") ?: JSONArray()
            val fmt = java.text.SimpleDateFormat("", java.util.Locale.FRANCE)
            (0 until listings.length()).mapNotNull { listings.optJSONObject(it) }.map { p ->
                val titre = try { String(android.util.Base64.decode(p.optString("title"), android.util.Base64.DEFAULT)) }
                            catch (e: Exception) { p.optString("title") }
                // start_timestamp is in seconds, hence the multiplication by 1000. A missing or
                // zero value gives the title with no time prefix, and if Base64 decoding fails the
                // raw title is used.
                val h = p.optLong("start_timestamp", 0)
                (if (h > 0) "${fmt.format(java.util.Date(h * 1000))}  " else "") + titre
            }
        } catch (e: Exception) { emptyList() }
    }

    // --- lecture de la liste ------------------------------------------------
    private fun cache(ctx: Context, id: String) = File(ctx.filesDir, "$id.json")

    /** Renvoie les chaînes. `forcer` re-télécharge au lieu d'utiliser le cache. */
    fun chaines(ctx: Context, c: CompteIptv, forcer: Boolean = false): List<Chaine> {
        // d'abord le cache, s'il a moins de 12 h
        val f = cache(ctx, c.id)
        // The limit is 12 × 3,600,000 = 43,200,000 ms. An unreadable cache falls through to a
        // fresh download.
        if (!forcer && f.exists() && System.currentTimeMillis() - f.lastModified() < 12 * 3_600_000L) {
            try { return JSONArray(f.readText()).let { a ->
                (0 until a.length()).map { a.getJSONObject(it) }.map { o ->
                    Chaine(o.optString(""), o.optString(""), o.optString(""), o.optString(""),
                        o.optString("", "live"), o.optString(""), o.optLong(""), o.optDouble("", 0.0), o.optInt("", 0)) } } } catch (e: Exception) { /* cache corrompu -> on retélécharge */ }
        }
        // If the download throws, or the list is empty, the method exits before the write, so an
        // existing cache file is not overwritten.
        val lu = if (c.type == "xtream") xtream(c) else m3u(telecharger(c.url))
        if (lu.isEmpty()) throw ErreurDistante("Aucune chaîne trouvée dans cette liste")
        // Writes the fields in the same order as the cache reader above expects them.
        f.writeText(JSONArray(lu.map { ch -> JSONObject()
            .put("", ch.nom).put("", ch.groupe).put("", ch.url).put("", ch.logo).put("", ch.sorte)
            .put("", ch.serie).put("", ch.ajoute).put("", ch.note).put("", ch.archive) }).toString())
        return lu
    }

    /** télécharge une URL ; lève ErreurDistante si le serveur refuse */
    fun telecharger(adresse: String): String {
        val r = Request.Builder().url(adresse).header("User-Agent", "").build()
        // Connection failures are turned into ErreurDistante, using the exception message or its
        // class name when there is no message.
        val rep = try {
            ClientHttp.client.newCall(r).execute()
        } catch (e: Exception) {
            throw ErreurDistante("Serveur IPTV injoignable (${e.message ?: e.javaClass.simpleName})")
        }
        // use closes the response even when an error is thrown for a bad status.
        rep.use { rep ->
            if (!rep.isSuccessful) throw ErreurDistante(when (rep.code) {
                401, 403 -> "Identifiant ou mot de passe refusé par le fournisseur"
                404 -> "Liste introuvable : vérifie l'adresse"
                else -> "Erreur du fournisseur (${rep.code})"
            })
            // A missing body gives an empty string rather than null.
            return rep.body?.string().orEmpty()
        }
    }

    /** découpe une liste M3U */
    fun m3u(texte: String): List<Chaine> {
        // The name, group and logo read from an #EXTINF line apply to the next non-comment line
        // and are then reset, so a URL with no preceding #EXTINF gets the default values.
        val res = ArrayList<Chaine>()
        var nom = ""; var groupe = ""; var logo = ""
        for (ligne in texte.lineSequence()) {
            val l = ligne.trim()
            when {
                l.startsWith("#EXTINF", true) -> {
                    // Example: '#EXTINF:-1 group-title="News",France 24' gives name "France 24"
                    // and group "News".
                    nom = l.substringAfterLast(',').trim()
                    groupe = Regex("group-title=\"([^\"]*)\"", RegexOption.IGNORE_CASE).find(l)?.groupValues?.get(1).orEmpty()
                    logo = Regex("", RegexOption.IGNORE_CASE).find(l)?.groupValues?.get(1).orEmpty()
                }
                l.startsWith("", true) -> groupe = l.substringAfter(':').trim()
                // A URL line gets its kind from its path: /movie/ gives "film", /series/ gives
                // "episode", anything else "live". With no name, it falls back to the last path
                // segment, e.g. "123.ts".
                l.isNotEmpty() && !l.startsWith("#") -> {
                    val sorte = when {
                        l.contains("/movie/", true) -> "film"
                        l.contains("/series/", true) -> "film_serie"
                        else -> "live"
                    }
                    res += Chaine(nom.ifBlank { l.substringAfterLast('/') }, groupe.ifBlank { "Sans catégorie" },
                        l, logo, if (sorte == "film_serie") "episode" else sorte)
                    nom = ""; groupe = ""; logo = ""
                }
            }
        }
        return res
    }

    /** chaînes live, films et séries d'un serveur Xtream */
    private fun xtream(c: CompteIptv): List<Chaine> {
        val base = c.url.trimEnd(*charArrayOf())
        // Credentials are URL-encoded once, reused for every API call and also embedded in each
        // stream URL.
        val auth = "username=${encode(c.utilisateur)}&password=${encode(c.mdp)}"

        // 1) vérifie d'abord que les identifiants sont bons
        val infos = try { JSONObject(telecharger("$base/player_api.php?$auth")) }
            catch (e: ErreurDistante) { throw e }
            catch (e: Exception) { throw ErreurDistante("Réponse inattendue : est-ce bien un serveur Xtream ?") }
        // An absent "auth" field defaults to 1 and passes; only a missing user_info or auth equal
        // to 0 is treated as a refusal.
        val user = infos.optJSONObject("user_info")
        if (user == null || user.optInt("auth", 1) == 0)
            throw ErreurDistante("Identifiant ou mot de passe refusé par le fournisseur")
        // A blank status is accepted; any other status than "Active", ignoring case, rejects the
        // account.
        val statut = user.optString("status")
        if (statut.isNotBlank() && !user.optString("status").equals("Active", true))
            throw ErreurDistante("Compte IPTV inactif (${user.optString("status")})")

        // 2) catégories live
        val cats = try { JSONArray(telecharger("$base/player_api.php?$auth&action=get_live_categories")) } catch (e: Exception) { JSONArray() }
        // If the categories call failed, this map stays empty and every live channel is grouped
        // under "Sans catégorie".
        val noms = HashMap<String, String>()
        for (i in 0 until cats.length()) cats.optJSONObject(i)?.let { noms[it.optString("category_id")] = it.optString("category_name") }

        // 3) chaînes live
        val flux = JSONArray(telecharger("$base/player_api.php?$auth&action=get_live_streams"))
        // Unlike films and series, live streams are not wrapped in a try, so a failure here fails
        // the whole load.
        val res = ArrayList<Chaine>()
        // Archive is the tv_archive_duration value when tv_archive is "1" (or 1 if that value is
        // unparsable), and 0 otherwise.
        for (i in 0 until flux.length()) flux.optJSONObject(i)?.let { o ->
            res += Chaine(
                nom = o.optString("name"),
                groupe = noms[o.optString("category_id")] ?: "Sans catégorie",
                url = "$base/live/${encode(c.utilisateur)}/${encode(c.mdp)}/${o.optString("stream_id")}",
                logo = o.optString("stream_icon"),
                ajoute = o.optString("added").toLongOrNull() ?: 0,
                archive = if (o.optString("tv_archive") == "1")
                    o.optString("tv_archive_duration").toIntOrNull() ?: 1 else 0
            )
        }
        // 4) films (VOD)
        try {
            // Any failure in this block stops adding films, while live channels already collected
            // are kept.
            val catsV = JSONArray(telecharger("$base/player_api.php?$auth&action=get_vod_categories"))
            val nomsV = HashMap<String, String>()
            for (i in 0 until catsV.length()) catsV.optJSONObject(i)?.let { nomsV[it.optString("category_id")] = it.optString("category_name") }
            val films = JSONArray(telecharger("$base/player_api.php?$auth&action=get_vod_streams"))
            for (i in 0 until films.length()) films.optJSONObject(i)?.let { o ->
                val ext = o.optString("container_extension").ifBlank { "" }
                res += Chaine(
                    nom = o.optString("name"),
                    groupe = nomsV[o.optString("category_id")] ?: "Sans catégorie",
                    url = "$base/movie/${encode(c.utilisateur)}/${encode(c.mdp)}/${o.optString("stream_id")}.$ext",
                    logo = o.optString("stream_icon"),
                    sorte = "film",
                    ajoute = o.optString("added").toLongOrNull() ?: 0,
                    note = o.optString("rating").toDoubleOrNull() ?: 0.0)
            }
        } catch (e: Exception) { /* fournisseur sans VOD */ }

        // 5) séries : une entrée par série, les épisodes viennent de get_series_info
        try {
            // Series become one entry each, with an empty URL and the series id. Their episodes
            // come later from infosSerie and episodesDe.
            val catsS = JSONArray(telecharger("$base/player_api.php?$auth&action=get_series_categories"))
            val nomsS = HashMap<String, String>()
            for (i in 0 until catsS.length()) catsS.optJSONObject(i)?.let { nomsS[it.optString("category_id")] = it.optString("category_name") }
            val series = JSONArray(telecharger("$base/player_api.php?$auth&action=get_series"))
            for (i in 0 until series.length()) series.optJSONObject(i)?.let { o ->
                res += Chaine(
                    nom = o.optString("name"),
                    groupe = nomsS[o.optString("category_id")] ?: "Sans catégorie",
                    url = "",
                    logo = o.optString("cover"),
                    sorte = "serie",
                    serie = o.optString("series_id"),
                    ajoute = o.optString("last_modified").toLongOrNull() ?: 0,
                    note = o.optString("rating").toDoubleOrNull() ?: 0.0)
            }
        } catch (e: Exception) { /* fournisseur sans séries */ }
        return res
    }

    /** Cache disque des fiches séries (réponse de get_series_info). */
    private fun fichierSerie(ctx: Context, c: CompteIptv, id: String): File =
        File(ctx.cacheDir, "serie_${c.id}_${id.filter { it.isLetterOrDigit() }}.json")

    /** fiche série depuis le cache (mémoire, sinon disque) + son âge. */
    fun serieEnCache(ctx: Context, c: CompteIptv, id: String): Pair<JSONObject, Long>? {
        // Same key format that infosSerie uses for the memory cache.
        val cle = "${c.id}_$id"
        val f = fichierSerie(ctx, c, id)
        // For a memory hit, the age is the file's modification time, or the current time if no
        // file exists, which makes a memory-only entry look fresh.
        memoSeries.get(cle)?.let { return it to if (f.exists()) f.lastModified() else System.currentTimeMillis() }
        if (!f.exists()) return null
        // A disk hit is loaded into memory; an unreadable file gives null.
        return try { val o = JSONObject(f.readText()); memoSeries.put(cle, o); o to f.lastModified() }
               catch (e: Exception) { null }
    }

    /** fiche d'une série : réseau d'abord, sinon cache, sinon null. */
    fun infosSerie(ctx: Context, c: CompteIptv, id: String): JSONObject? {
        // Tries the network first. On success it updates memory and disk, and a disk write failure
        // is ignored.
        if (c.type != "xtream") return null
        try {
            val r = JSONObject(api(c, "get_series_info&series_id=${encode(id)}"))
            memoSeries.put("${c.id}_$id", r)
            try { fichierSerie(ctx, c, id).writeText(r.toString()) } catch (e: Exception) {}
            return r
        } catch (e: Exception) {
            // Any network or parse failure falls back to the cached fiche, or null if none exists.
            return serieEnCache(ctx, c, id)?.first
        }
    }

    // préchargement des fiches séries en arrière-plan
    private val prechargement = java.util.concurrent.Executors.newFixedThreadPool(4)
    /**
     * Holds keys of series already queued so the same series is not preloaded twice. It is
     * synchronized because both callers and pool threads change it.
     */
    private val enPrechargement = java.util.Collections.synchronizedSet(HashSet<String>())

    /** Précharge une série dans le cache disque. No-op si fiche déjà fraîche
     *  (moins de 6 h) ou déjà en chantier. */
    fun prechargerSerie(ctx: Context, c: CompteIptv?, id: String) {
        if (c == null || c.type != "xtream" || id.isBlank()) return
        val cle = "${c.id}_$id"
        val cache = serieEnCache(ctx, c, id)
        // The limit is 6 × 3,600,000 = 21,600,000 ms. Memory-only entries count as fresh because
        // serieEnCache reports the current time for them.
        if (cache != null && System.currentTimeMillis() - cache.second < 6 * 3_600_000L) return
        // add returns false when the key is already queued, and then nothing more is done.
        if (!enPrechargement.add(cle)) return
        prechargement.execute {
            // The background task gets the application context rather than the caller's. finally
            // removes the key even on failure, so a later call can try again.
            try { infosSerie(ctx.applicationContext, c, id) } finally { enPrechargement.remove(cle) }
        }
    }

    /** épisodes d'une série, regroupés par saison (saisons triées par numéro). */
    fun episodesDe(c: CompteIptv, infos: JSONObject): List<Pair<String, List<Chaine>>> {
        val base = c.url.trimEnd(*charArrayOf())
        val eps = infos.optJSONObject("episodes") ?: return emptyList()
        // Season keys are sorted as numbers, with non-numeric keys counting as 0. Example: "10"
        // and "2" sort as "2", "10", where text sorting would put "10" first.
        return eps.keys().asSequence().toList().sortedBy { it.toIntOrNull() ?: 0 }.map { saison ->
            val arr = eps.optJSONArray(saison) ?: JSONArray()
            saison to (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { e ->
                val ext = e.optString("container_extension").ifBlank { "" }
                // Each episode's name joins season, episode number and title; it is grouped under
                // "Saison N", and its URL follows the Xtream /series/ path with the container
                // extension.
                Chaine("$saison${e.optString("episode_num")}${e.optString("title")}", "Saison " + saison,
                    "$base/series/${encode(c.utilisateur)}/${encode(c.mdp)}/${e.optString("")}.$ext",
                    "", "film")
            }
        }
    }
}
