// Stand-in for the football part of HubMédia's server: the match programme (plus/foot), answered from
// the matches that tests and the start put into `matchs`, less those that started more than 3 hours
// ago. Times are "yyyy-MM-dd'T'HH:mm", Paris time.
package fr.qualefen.homelab

import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.WeakHashMap

private val PARIS = ZoneId.of("Europe/Paris")
private val matchsDe = WeakHashMap<ServeurHubMedia, MutableList<JSONObject>>()

/** Les matchs que tient le serveur : debut, nom, equipes, competition, chaines. */
val ServeurHubMedia.matchs: MutableList<JSONObject>
    get() = synchronized(matchsDe) { matchsDe.getOrPut(this) { java.util.Collections.synchronizedList(ArrayList()) } }

/** Ajoute un match qui commence dans `minutes` (négatif : déjà commencé) et le rend. */
fun ServeurHubMedia.ajouterMatch(minutes: Long, a: String, b: String, competition: String, vararg chaines: String): JSONObject {
    val debut = LocalDateTime.now(PARIS).plusMinutes(minutes).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm"))
    return JSONObject().put("debut", debut).put("nom", "$a - $b").put("equipes", JSONArray(listOf(a, b)))
        .put("competition", competition).put("chaines", JSONArray(chaines.toList())).also { matchs += it }
}

internal fun ServeurHubMedia.routesFoot() {
    // Le programme n'est pas lié au compte : la route est libre.
    route("plus/foot", libre = true) { _ ->
        val limite = LocalDateTime.now(PARIS).minusHours(3)
        ok(JSONObject().put("matchs", JSONArray(synchronized(matchs) {
            matchs.filter { !LocalDateTime.parse(it.optString("debut")).isBefore(limite) }
        })))
    }
}
