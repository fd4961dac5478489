package fr.qualefen.homelab

import android.content.Context
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** Synchronisation des réglages du compte entre appareils, section par section
 *  (serveurs de fichiers, comptes IPTV, favoris, positions de lecture, profils VPN). */
object Synchro {
    /** Un seul fil d'envoi : les envois d'une même section partent dans l'ordre. */
    private val fil = Executors.newSingleThreadExecutor()
    /** Vrai pendant la récupération : ce qu'on réécrit ne repart pas au serveur. */
    @Volatile private var recuperation = false

    private fun positions(ctx: Context) = ctx.getSharedPreferences("iptv_positions", Context.MODE_PRIVATE)

    fun modifieServeurs(ctx: Context) = envoyer(ctx, "serveurs") { JSONArray(Distant.connexions(ctx).map { it.json() }) }
    fun modifieIptv(ctx: Context) = envoyer(ctx, "iptv") { JSONArray(Iptv.comptes(ctx).map { it.json() }) }
    fun modifieFavoris(ctx: Context) = envoyer(ctx, "favoris") { JSONArray(Iptv.favoris(ctx).toList()) }
    fun modifiePositions(ctx: Context) = envoyer(ctx, "positions") { JSONObject(positions(ctx).all.mapValues { it.value.toString() }) }
    fun modifieVpn(ctx: Context) = envoyer(ctx, "vpn") { JSONArray(Vpn.profils(ctx).map { it.json() }) }

    private fun envoyer(ctx: Context, section: String, donnees: () -> Any) {
        if (recuperation || !Identification.aJeton(ctx)) return
        val app = ctx.applicationContext
        fil.execute {
            Identification.appelDirect(app, "plus/synchro", JSONObject().put("section", section).put("donnees", donnees()))
        }
    }

    /** Après une connexion : relit les sections du compte et les réécrit chez leurs propriétaires. */
    fun recuperer(ctx: Context) {
        val (code, r) = Identification.appelDirect(ctx, "plus/synchro/lire", JSONObject())
        val s = r?.optJSONObject("sections")
        if (code != 200 || s == null) return
        recuperation = true
        try {
            s.optJSONArray("serveurs")?.let { a -> objets(a).forEach { Distant.enregistrer(ctx, Connexion.de(it)) } }
            s.optJSONArray("iptv")?.let { a -> objets(a).forEach { Iptv.enregistrer(ctx, CompteIptv.de(it)) } }
            s.optJSONArray("favoris")?.let { a ->
                val deja = Iptv.favoris(ctx)
                (0 until a.length()).map { a.optString(it) }.filter { it !in deja }.forEach { Iptv.basculerFavori(ctx, it) }
            }
            s.optJSONObject("positions")?.let { o ->
                for (url in o.keys()) {
                    val p = o.optString(url).split("/")
                    val pos = p.getOrNull(0)?.toLongOrNull() ?: continue
                    val duree = p.getOrNull(1)?.toLongOrNull() ?: continue
                    Iptv.memoriserPosition(ctx, url, pos, duree)
                }
            }
            s.optJSONArray("vpn")?.let { a -> objets(a).mapNotNull { ProfilVpn.de(it) }.forEach { Vpn.enregistrer(ctx, it) } }
        } finally {
            recuperation = false
        }
    }

    private fun objets(a: JSONArray) = (0 until a.length()).mapNotNull { a.optJSONObject(it) }
}
