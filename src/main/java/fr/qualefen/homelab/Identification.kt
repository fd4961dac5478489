package fr.qualefen.homelab

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import java.math.BigInteger
import java.security.MessageDigest
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Le compte HubMédia de l'appareil : connexion, appels au serveur, options de l'offre et verrou. */
object Identification {
    const val API = "https://api.espace.example/api"

    private val principal = Handler(Looper.getMainLooper())

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("compte", Context.MODE_PRIVATE)

    /** Adresse de l'API : la préférence « serveur », sinon celle de HubMédia. */
    fun serveur(ctx: Context): String =
        prefs(ctx).getString("serveur", null)?.takeIf { it.isNotBlank() } ?: API

    // --- appels ---

    /** POST JSON synchrone ; (-1, null) quand le serveur est injoignable. */
    private fun poster(ctx: Context, route: String, corps: JSONObject, jeton: String?): Pair<Int, JSONObject?> =
        try {
            val req = Request.Builder().url(serveur(ctx) + "/" + route)
                .post(corps.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            if (!jeton.isNullOrEmpty()) req.header("Authorization", "Bearer $jeton")
            ClientHttp.client.newCall(req.build()).execute().use { r ->
                val texte = r.body?.string().orEmpty()
                r.code to (try { JSONObject(texte) } catch (_: Exception) { null })
            }
        } catch (_: Exception) {
            -1 to null
        }

    /** Appel avec le jeton du compte. */
    fun appelDirect(ctx: Context, route: String, corps: JSONObject): Pair<Int, JSONObject?> =
        poster(ctx, route, corps, prefs(ctx).getString("jeton", null))

    /** Appel sans jeton (connexion, appairage). */
    fun appelLibre(ctx: Context, route: String, corps: JSONObject): Pair<Int, JSONObject?> =
        poster(ctx, route, corps, null)

    /** Le même que la fonction `appel` d'Extras.kt : en arrière-plan, fin sur le fil principal. */
    fun appel(a: AppCompatActivity, route: String, corps: JSONObject = JSONObject(), fin: (Int, JSONObject?) -> Unit) =
        fr.qualefen.homelab.appel(a, route, corps, fin)

    // --- connexion ---

    /** Connexion par e-mail et mot de passe (synchrone) ; le compte est gardé sur un 200. */
    fun connecter(ctx: Context, email: String, mdp: String): Pair<Int, JSONObject?> {
        val nom = ctx.getSharedPreferences("affichage", Context.MODE_PRIVATE).getString("nom_ecran", null)
            ?: "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        val (code, r) = appelLibre(ctx, "plus/connexion", JSONObject().put("email", email.trim()).put("mdp", mdp)
            .put("install_id", idAppareil(ctx)).put("nom", nom).put("type", Habillage.typeAppareil(ctx)))
        if (code == 200 && r != null) apresConnexion(ctx, r)
        return code to r
    }

    /** Connexion donnée par un téléphone (appairage) : même réponse qu'une connexion. */
    fun connecterParAppairage(ctx: Context, r: JSONObject) = apresConnexion(ctx, r)

    private fun apresConnexion(ctx: Context, r: JSONObject) {
        prefs(ctx).edit().putString("jeton", r.optString("jeton")).putString("email", r.optString("email"))
            .putString("prenom", r.optString("prenom")).putString("groupe", r.optString("groupe"))
            .putBoolean("admin", r.optBoolean("admin"))
            .putString("options", (r.optJSONArray("options") ?: JSONArray()).toString())
            .putString("bloquees", (r.optJSONArray("bloquees") ?: JSONArray()).toString()).commit()
        Synchro.recuperer(ctx)
        Tele.relancer(ctx)
    }

    /** Oublie le compte ; le serveur est prévenu en arrière-plan avec l'ancien jeton. */
    fun deconnecter(ctx: Context) {
        val jeton = prefs(ctx).getString("jeton", null)
        prefs(ctx).edit().remove("jeton").remove("email").remove("prenom").remove("groupe").remove("admin")
            .remove("options").remove("bloquees").remove("notif_dernier").commit()
        if (jeton != null) Thread { poster(ctx, "plus/deconnexion", JSONObject(), jeton) }.start()
    }

    // --- ce que dit le compte ---

    fun aJeton(ctx: Context): Boolean = !prefs(ctx).getString("jeton", null).isNullOrEmpty()
    fun estIdentifie(ctx: Context): Boolean = aJeton(ctx) && email(ctx).isNotEmpty()
    fun estInvite(ctx: Context): Boolean = prefs(ctx).getString("groupe", null) == "invite"
    fun estAdmin(ctx: Context): Boolean = prefs(ctx).getBoolean("admin", false)
    fun email(ctx: Context): String = prefs(ctx).getString("email", null).orEmpty()
    fun prenom(ctx: Context): String = prefs(ctx).getString("prenom", null).orEmpty()

    /** Identifiant de cette installation, tiré une seule fois. */
    fun idAppareil(ctx: Context): String {
        val p = prefs(ctx)
        p.getString("install_id", null)?.let { return it }
        val id = UUID.randomUUID().toString()
        p.edit().putString("install_id", id).commit()
        return id
    }

    /** (compte, jeton) pour Mon espace. */
    fun identifiantsEspace(ctx: Context): Pair<String, String> =
        email(ctx) to prefs(ctx).getString("jeton", null).orEmpty()

    private fun liste(ctx: Context, cle: String): Set<String> {
        val a = try { JSONArray(prefs(ctx).getString(cle, "[]")) } catch (_: Exception) { JSONArray() }
        return (0 until a.length()).map { a.optString(it) }.toSet()
    }

    fun optionPermise(ctx: Context, option: String): Boolean = option in liste(ctx, "options")
    fun bloquees(ctx: Context): Set<String> = liste(ctx, "bloquees")

    // --- verrou de l'application ---

    fun verrouActif(ctx: Context): Boolean = prefs(ctx).getBoolean("verrou", false)
    fun pinDefini(ctx: Context): Boolean = !prefs(ctx).getString("pin", null).isNullOrEmpty()
    fun verifierPin(ctx: Context, pin: String): Boolean =
        pinDefini(ctx) && empreinte(ctx, pin) == prefs(ctx).getString("pin", null)

    /** Règle le code PIN ; vide ou null : plus de PIN. */
    fun reglerPin(ctx: Context, pin: String?) {
        val e = prefs(ctx).edit()
        if (pin.isNullOrEmpty()) e.remove("pin") else e.putString("pin", empreinte(ctx, pin))
        e.apply()
    }

    /** Active ou coupe le verrou (le délai est la préférence « verrou_delai » de l'affichage, que lit VerrouPartout). */
    fun reglerVerrou(ctx: Context, actif: Boolean) {
        prefs(ctx).edit().putBoolean("verrou", actif).apply()
    }

    /** Le PIN n'est gardé que haché, salé par l'identifiant d'installation. */
    private fun empreinte(ctx: Context, pin: String): String =
        "%064x".format(BigInteger(1, MessageDigest.getInstance("SHA-256").digest((idAppareil(ctx) + pin).toByteArray())))

    // --- reprise de lecture ---

    /** Cet appareil devient celui qui lit ; fin(vrai) sur le fil principal si le serveur accepte. */
    fun reprendreIci(ctx: Context, fin: (Boolean) -> Unit) {
        Thread {
            val (code, _) = appelDirect(ctx, "plus/ecran/reprendre", JSONObject().put("install_id", idAppareil(ctx)))
            principal.post { fin(code == 200) }
        }.start()
    }
}
