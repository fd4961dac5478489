/*
 * Stores VPN profiles as a JSON array in a private preferences file, together with which app
 * sections go through the VPN (by default "tele") and which WireGuard profile to apply
 * automatically. Imported text is classified as WireGuard or OpenVPN from its content or file name
 * before a profile is built. WireGuard profiles can run in-process through one lazily created
 * GoBackend and a single tunnel. Connecting asks for VPN permission through the activity first,
 * then parses the config and brings the tunnel up on a background thread, reporting back on the
 * main thread. Otherwise the profile is written to a cache file and handed to the official app
 * through a FileProvider URI, or its store page is offered.
 */
package fr.qualefen.homelab

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.BadConfigException
import com.wireguard.config.Config
import java.io.ByteArrayInputStream
import java.io.File
import java.util.UUID
import org.json.JSONArray

/**
 * VPN optionnel (WireGuard et OpenVPN). Dans Réglages, on choisit quelles
 * sections passent par le VPN (par défaut la Télévision).
 * WireGuard fonctionne dans HubMédia (moteur intégré, Android 7+) ; sinon le
 * profil s'ouvre dans l'appli officielle (WireGuard ou « OpenVPN Connect »).
 */
object Vpn {

    /** Sections qui peuvent passer par le VPN.
     *  On les regroupe par section « large » : « Mes fichiers » et
     *  « Mon cloud » sont deux écrans d'une même section (Fichiers). */
    val SECTIONS = listOf(
        "tele" to "\uD83D\uDCFA  Télévision (IPTV)",
        "videos" to "\uD83C\uDFAC  Vidéos",
        "telechargements" to "⬇️  Téléchargements",
        "jeux" to "\uD83C\uDFAE  Jeux",
        "fichiers" to "\uD83D\uDCC2  Mes fichiers et Mon cloud",
        "discussions" to "\uD83D\uDCAC  Discussions",
        "actus" to "\uD83C\uDFC6  Actus (sport)"
    )

    /** Nom de l'option « Télévision (IPTV) ». */
    const val OPTION = "iptv"

    /**
     * All persistent data here lives in these preferences: "profils" (JSON array), "sections"
     * (string set) and "profil_auto" (profile id).
     */
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("vpn", Context.MODE_PRIVATE)

    fun profils(ctx: Context): List<ProfilVpn> {
        // A missing or unparsable value gives an empty array instead of an exception, so a damaged
        // store reads as no profiles.
        val arr = try { JSONArray(prefs(ctx).getString("profils", "[]")) } catch (_: Exception) { JSONArray() }
        // Array entries that are not JSON objects are skipped, and mapNotNull drops any null
        // result.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let { o -> ProfilVpn.de(o) } }
    }

    /**
     * Overwrites the whole stored list on every change, then calls Synchro.modifieVpn.
     */
    private fun sauver(ctx: Context, l: List<ProfilVpn>) {
        prefs(ctx).edit().putString("profils", JSONArray(l.map { it.json() }).toString()).apply()
        Synchro.modifieVpn(ctx)
    }

    /** Sections qui passent par le VPN. */
    fun sectionAvecVpn(ctx: Context, section: String): Boolean =
        prefs(ctx).getStringSet("sections", setOf("tele"))?.contains(section) == true

    fun reglerSection(ctx: Context, section: String, oui: Boolean) {
        // The set from getStringSet is copied before editing, since Android forbids changing it in
        // place. With nothing stored, the default {"tele"} is the starting point, so enabling
        // another section keeps "tele" on.
        val s = (prefs(ctx).getStringSet("sections", setOf("tele")) ?: emptySet()).toMutableSet()
        if (oui) s.add(section) else s.remove(section)
        prefs(ctx).edit().putStringSet("sections", s).apply()
    }

    /** Profil WireGuard appliqué automatiquement : celui choisi, sinon le premier. */
    fun profilAuto(ctx: Context): ProfilVpn? {
        if (!integreDisponible) return null  // pas de VPN sans moteur (avant Android 7)
        // Only WireGuard profiles qualify. If the stored id is absent or matches none of them, the
        // first in storage order is used, and null if there are none.
        val wg = profils(ctx).filter { it.type == "wireguard" }
        val id = prefs(ctx).getString("profil_auto", null)
        return wg.firstOrNull { it.id == id } ?: wg.firstOrNull()
    }

    /**
     * Removes any profile with the same id and appends p, so an edited profile moves to the end of
     * the list and can change profilAuto's fallback.
     */
    fun enregistrer(ctx: Context, p: ProfilVpn) =
        sauver(ctx, profils(ctx).filter { it.id != p.id } + p)

    fun retirer(ctx: Context, id: String) = sauver(ctx, profils(ctx).filter { it.id != id })

    /** Type (wireguard / openvpn) d'après le contenu ou l'extension du fichier. */
    fun typeDe(contenu: String, nomFichier: String = ""): String? = when {
        // WireGuard needs both [Interface] and [Peer] at line starts, ignoring case. This test
        // runs first, so text matching both formats counts as WireGuard.
        contenu.contains(Regex("(?im)^\\s*\\[Interface]")) &&
            contenu.contains(Regex("(?im)^\\s*\\[Peer]")) -> "wireguard"
        // A line starting with "client", "dev tun" or "<ca>" is enough for OpenVPN.
        contenu.contains(Regex("(?im)^\\s*(client|remote\\s+\\S+|dev\\s+tun|<ca>)")) -> "openvpn"
        // The file name is only checked when the content is inconclusive. A .conf file also needs
        // "PrivateKey" somewhere (any case); otherwise the result is null.
        nomFichier.endsWith(".ovpn", true) -> "openvpn"
        nomFichier.endsWith(".conf", true) && contenu.contains("PrivateKey", true) -> "wireguard"
        else -> null
    }

    fun nouveau(contenu: String, nom: String, nomFichier: String = ""): ProfilVpn? {
        val type = typeDe(contenu, nomFichier) ?: return null
        // The id is the first 8 characters of a random UUID. A blank name falls back to the type's
        // label.
        return ProfilVpn(UUID.randomUUID().toString().take(8),
            nom.ifBlank { if (type == "wireguard") "WireGuard" else "OpenVPN" }, type, contenu)
    }

    // --- Moteur WireGuard intégré ---

    private var backend: GoBackend? = null
    /**
     * Only one tunnel is tracked. A new connection brings the previous one down before replacing
     * this reference.
     */
    private var tunnel: TunnelVpn? = null
    /**
     * The callbacks of connecter and deconnecter are posted here, so they run on the main thread.
     */
    private val principal = Handler(Looper.getMainLooper())

    /**
     * Volatile because worker threads and the backend callback write it while the UI reads it.
     */
    @Volatile
    var etat: Tunnel.State = Tunnel.State.DOWN
        private set
    /** Profil actuellement connecté (id), ou null. */
    @Volatile
    var idConnecte: String? = null
        private set

    fun connecte(p: ProfilVpn): Boolean = idConnecte == p.id && etat == Tunnel.State.UP

    /** true si le moteur WireGuard intégré est disponible (Android 7+). */
    val integreDisponible: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N

    private class TunnelVpn(private val name: String) : Tunnel {
        override fun getName(): String = name

        /**
         * Called by the backend on each state change. Going DOWN also clears the connected id, so
         * connecte() turns false.
         */
        override fun onStateChange(newState: Tunnel.State) {
            etat = newState
            if (newState == Tunnel.State.DOWN) idConnecte = null
        }
    }

    /**
     * Built once from the application context, so it does not keep the activity alive.
     */
    private fun backend(ctx: Context): GoBackend =
        backend ?: GoBackend(ctx.applicationContext).also { backend = it }

    /**
     * Connecte un profil WireGuard (déconnecte l'éventuel autre). Demande
     * l'autorisation VPN si besoin. Callback <null> si tout va bien, sinon
     * un message d'erreur.
     */
    fun connecter(a: AppCompatActivity, p: ProfilVpn, fin: (String?) -> Unit) {
        if (!integreDisponible) {
            fin("La connexion dans HubMédia demande Android 7 ou plus : utilise l'appli WireGuard"); return
        }
        // prepare returns null when permission is already granted. An exception is treated the
        // same way, so connection goes ahead.
        val demande = try { VpnService.prepare(a) } catch (_: Exception) { null }
        if (demande != null) {
            // On grant the whole of connecter runs again, and prepare should then return null.
            val d = a as? DemandeVpn
            if (d == null) { fin("Autorisation VPN impossible depuis cet écran"); return }
            d.demanderAutorisationVpn(demande) { ok ->
                if (ok) connecter(a, p, fin) else fin("Autorisation VPN refusée")
            }
            return
        }
        // Parsing and setState block, so they run on a plain thread. fin receives null on success
        // or an error message.
        Thread {
            var erreur: String? = null
            try {
                val cfg = Config.parse(ByteArrayInputStream(p.contenu.toByteArray(Charsets.UTF_8)))
                val b = backend(a)
                // Déconnecte l'autre tunnel éventuel (un seul à la fois ici).
                tunnel?.takeIf { etat == Tunnel.State.UP }?.let { b.setState(it, Tunnel.State.DOWN, null) }
                val t = TunnelVpn("homelab")
                tunnel = t
                // If setState throws, the lines below are skipped, so etat and idConnecte are only
                // set after success.
                b.setState(t, Tunnel.State.UP, cfg)
                etat = Tunnel.State.UP
                idConnecte = p.id
            } catch (e: BadConfigException) {
                // The message names the config section and location reported by the parser.
                erreur = "Fichier WireGuard invalide (${e.section.name} : ${e.location.name})"
            } catch (e: Exception) {
                erreur = "Connexion impossible : ${e.message ?: e.javaClass.simpleName}"
            }
            principal.post { fin(erreur) }
        }.start()
    }

    fun deconnecter(ctx: Context, fin: () -> Unit) {
        Thread {
            // Backend errors are ignored: the state is forced to DOWN and the id cleared either
            // way. Before any tunnel exists, only these fields are reset.
            try { tunnel?.let { backend(ctx).setState(it, Tunnel.State.DOWN, null) } } catch (_: Exception) {}
            etat = Tunnel.State.DOWN
            idConnecte = null
            principal.post { fin() }
        }.start()
    }

    /** Ouvre le profil dans l'appli officielle (WireGuard ou OpenVPN Connect). Propose de l'installer si besoin. */
    fun ouvrirDansAppli(a: AppCompatActivity, p: ProfilVpn) {
        // The file is shared through the FileProvider authority "<package>.fichiers".
        val dir = File(a.cacheDir, "ouverts").apply { mkdirs() }
        // For example, "Mon VPN (maison)" becomes "Mon_VPN__maison_". Longer names are cut to 30
        // characters, and an empty name gives "vpn".
        val nom = p.nom.replace(Regex("[^A-Za-z0-9_.-]"), "_").take(30).ifBlank { "vpn" }
        val ext = if (p.type == "wireguard") ".conf" else ".ovpn"
        // Profiles whose cleaned names match write to the same file.
        val f = File(dir, "$nom$ext").apply { writeText(p.contenu) }
        val uri = FileProvider.getUriForFile(a, "${a.packageName}.fichiers", f)
        val appli = if (p.type == "wireguard") APPLI_WG else APPLI_OVPN
        val nomAppli = if (p.type == "wireguard") "WireGuard" else "OpenVPN Connect"
        // getPackageInfo throws when the package is unknown, which is read as not installed.
        val installee = try { a.packageManager.getPackageInfo(appli, 0); true } catch (_: Exception) { false }
        if (!installee) {
            Dialogue(a).setTitle("Appli $nomAppli absente")
                .setMessage("Installe d'abord l'appli officielle $nomAppli, puis reviens ici.")
                .setPositiveButton("Installer") { _, _ ->
                    try { a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appli"))) }
                    catch (_: ActivityNotFoundException) {
                        // Falls back to the web store page when nothing handles market: links.
                        a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appli")))
                    }
                }.setNegativeButton("Annuler", null).show()
            return
        }
        val mime = if (p.type == "wireguard") "application/octet-stream" else "application/x-openvpn-profile"
        // The intent targets the official app directly and grants it read access to the URI.
        val vue = Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime).setPackage(appli)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // If that app has no matching viewer, a share chooser with the file as EXTRA_STREAM is
        // tried, and a toast is shown as the last resort.
        try { a.startActivity(vue) } catch (_: Exception) {
            val envoi = Intent(Intent.ACTION_SEND).setType(mime)
                .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            try { a.startActivity(Intent.createChooser(envoi, "Importer dans $nomAppli")) }
            catch (_: Exception) { Toast.makeText(a, "Impossible d'ouvrir $nomAppli", Toast.LENGTH_LONG).show() }
        }
    }

    private const val APPLI_WG = "com.wireguard.android"
    private const val APPLI_OVPN = "net.openvpn.openvpn"
}
