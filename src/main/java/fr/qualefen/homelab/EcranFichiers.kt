/*
 * Builds the file browser as a chain of AlertDialogs. afficher lists the places the account may
 * use; ouvrirLieu and parcourir walk one place's folders through the shared afficherListe engine;
 * single-item and batch menus then hand off to open, download, copy, move, rename or delete. Every
 * disk or network step runs through tache, which does the work on a new thread and posts either
 * the value or an error string back to the main-thread handler. Long operations share a
 * Progression dialog whose cancel flag is checked by the transfer callback, which aborts by
 * throwing Annule. The fields mode, tri, nomCourant and nomDest are shared state that later
 * dialogs read for titles and sort order, so each must be set before the next dialog is built.
 */
package fr.qualefen.homelab

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import java.io.File
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * Navigateur de fichiers : stockage de l'appareil, dossiers choisis du
 * téléphone, fichiers hors ligne, Mon espace et serveurs (WebDAV, FTP, FTPS,
 * HTTP), avec copie, déplacement, renommage et suppression entre ces lieux.
 */
class EcranFichiers(private val activity: MainActivity) {

    /**
     * Bound to the main looper; tache, the progress callbacks and the loop in supprimerSelection
     * post through it so views are only touched on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Converts dp to pixels and truncates toward zero, e.g. 14 dp at density 2.75 gives 38.5,
     * stored as 38 px.
     */
    private fun dp(v: Int) = (v * activity.resources.displayMetrics.density).toInt()
    private fun toast(t: String) = Toast.makeText(activity, t, Toast.LENGTH_LONG).show()
    /**
     * Private preferences file; the only key used here is "dossiers", a JSON array of the folders
     * picked on the phone.
     */
    private val prefs = activity.getSharedPreferences("fichiers", Context.MODE_PRIVATE)

    // ===== Modèles =====
    private class Annule : Exception()

    /** Un élément de listing affichable. */
    class Element(val nom: String, val dossier: Boolean, val taille: Long, val date: Long,
                  val chemin: String, val uri: Uri? = null, val mime: String = "")

    /** Un lieu parcourable : nom, icône et source de fichiers. */
    class Lieu(val nom: String, val icone: String, val source: Source)

    // ===== Tâches =====
    private fun <T> tache(travail: () -> T, fin: (T?, String?) -> Unit) {
        // A fresh thread is started for every call, so several tasks can run side by side, each
        // ending with its own posted callback.
        Thread {
            // The outcome is packed as (value, null) on success or (null, message) on failure.
            // Annule becomes "Annulé", ErreurDistante keeps its own message, and any other
            // exception uses its class name when its message is null.
            val res = try { travail() to null }
            catch (e: Annule) { null to "Annulé" }
            catch (e: ErreurDistante) { null to e.message }
            catch (e: Exception) { null to (e.message ?: e.javaClass.simpleName) }
            // fin always runs on the main thread once the work ends, whatever the outcome. The
            // dialog that asked for the work may already be closed by then, which is why
            // afficherListe and naviguerDestination check isShowing first.
            handler.post { fin(res.first, res.second) }
        }.start()
    }
    // ===== UI =====
    private fun carte(titre: String, detail: String, fond: String,
                      clic: () -> Unit, longClic: (() -> Unit)? = null) =
        LinearLayout(activity).apply {
            // Each card is a vertical rounded block: a bold title, then a grey detail line only
            // when detail is not blank. afficher later reaches that detail line with
            // getChildAt(1), so its position in the card matters.
            orientation = LinearLayout.VERTICAL
            setPadding(dp(14), dp(10), dp(14), dp(10))
            // Color.parseColor throws on a malformed string, so every fond value passed in must be
            // a valid hex colour such as "#EEF1FA".
            background = GradientDrawable().apply { cornerRadius = dp(12).toFloat(); setColor(Color.parseColor(fond)) }
            // Focusable as well as clickable, so keyboard or D-pad navigation can select the card.
            isFocusable = true; isClickable = true
            addView(TextView(activity).apply { text = titre; textSize = 15f
                setTypeface(null, Typeface.BOLD); setTextColor(Color.parseColor("#14174A")) })
            if (detail.isNotBlank()) addView(TextView(activity).apply { text = detail; textSize = 12f
                setTextColor(Color.parseColor("#5A6385")) })
            // The long-click handler returns true, which consumes the event so no plain click is
            // fired after it.
            setOnClickListener { clic() }; longClic?.let { setOnLongClickListener { it(); true } }
        }

    /**
     * -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full-width rows with 8 dp of space below each
     * one.
     */
    private fun params() = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) }
    /**
     * Toolbar buttons wrap their content and are spaced by an end margin.
     */
    private fun lpBouton() = LinearLayout.LayoutParams(-2, -2).apply { marginEnd = dp(8) }
    /**
     * A section header is a bold grey label with extra top padding, which separates it from the
     * cards above.
     */
    private fun section(box: LinearLayout, t: String) = box.addView(TextView(activity).apply {
        text = t; textSize = 13f; setTypeface(null, Typeface.BOLD)
        setTextColor(Color.parseColor("#5A6385")); setPadding(dp(2), dp(12), 0, dp(6))
    })

    // ===== Sources =====
    private var mode = "tout"         // "tout" | "cloud" | "telephone"
    /**
     * The sort criterion outlives each dialog. afficherListe cycles it nom → date → taille → nom,
     * and every later listing uses the last value chosen.
     */
    private var tri = "nom"           // "nom" | "date" | "taille"
    /**
     * Phone sources show in modes "tout" and "telephone" and only when the account option allows
     * them. voirCloud mirrors this for servers, hiding them in "telephone" mode.
     */
    private fun voirTelephone() = mode != "cloud" &&
        Identification.optionPermise(activity, "fichiers_telephone")
    private fun voirCloud() = mode != "telephone" &&
        Identification.optionPermise(activity, "serveurs_fichiers")

    /**
     * Rebuilds the whole home dialog each time it is called. Actions that change what it lists
     * dismiss the current dialog and call afficher again rather than patching views. Passing null
     * keeps the previous mode.
     */
    fun afficher(nouveauMode: String? = null) {
        if (nouveauMode != null) mode = nouveauMode
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(4), dp(16), dp(8)) }
        // lateinit because the card lambdas below refer to dlg, which is only assigned at the end
        // once the dialog is shown. Those lambdas can only fire after that point.
        lateinit var dlg: AlertDialog

        // Aucune source autorisée → message clair plutôt que des listes vides.
        if (!voirTelephone() && !voirCloud()
            && (mode == "telephone" || !Identification.optionPermise(activity, "mon_espace"))) {
            // Shown when neither phone nor server sources are visible and Mon espace cannot appear
            // either. In "telephone" mode Mon espace is hidden regardless of the account option.
            box.addView(TextView(activity).apply {
                text = "🔒  Les fichiers ne sont pas inclus dans ton offre."
                textSize = 15f; setPadding(dp(4), dp(12), dp(4), dp(12))
            })
        }
        // The raw storage section appears on TV devices, or when no folder picker exists (see
        // accesDirect).
        if (voirTelephone() && accesDirect()) {
            section(box, if (Habillage.typeAppareil(activity) == "tv")
                "📺  Sur cet appareil" else "💾  Stockage de l'appareil")
            // Without storage permission a single card asks for it. When it is granted the dialog
            // is rebuilt so the volumes appear in place of the card.
            if (!activity.stockageAutorise()) {
                box.addView(carte("🔓  Autoriser l'accès aux fichiers",
                    "Nécessaire pour parcourir le stockage, les clés USB et les disques",
                    "#FFF4D6", {
                        activity.demanderAccesStockage { ok ->
                            if (ok) { dlg.dismiss(); afficher() } else toast("Accès aux fichiers refusé")
                        } }), params())
            } else {
                // One card per volume from SourceLocale.volumes(). Names starting with "Clé" get
                // the plug icon, and the detail line shows the volume's path.
                for ((nom, dossier) in SourceLocale.volumes()) {
                    val icone = if (nom.startsWith("Clé")) "🔌  " else "💾  "
                    box.addView(carte(icone + nom, dossier.path, "#EEF1FA", {
                        dlg.dismiss()
                        ouvrirLieu(Lieu(nom, "💾", SourceLocale(dossier)))
                    }), params())
                }
            }
        }
        if (voirTelephone() && selecteurDisponible()) {
            // The heading depends on whether the raw storage section above is also shown.
            section(box, if (accesDirect()) "📁  Dossiers choisis" else "📱  Sur ce téléphone")
            // Each saved folder opens on click; a long click offers to forget it, which only drops
            // the saved entry and its URI grant.
            for ((uri, nom) in dossiersTelephone()) {
                box.addView(carte("📁  " + nom, "Appuie pour parcourir · appui long pour retirer",
                    "#EEF1FA", {
                        dlg.dismiss(); ouvrirLieu(lieuTelephone(uri, nom))
                    }, {
                        Dialogue(activity).setTitle("Retirer « $nom » ?")
                            .setMessage("Le dossier reste sur le téléphone, il n'apparaît simplement plus ici.")
                            .setPositiveButton("Retirer") { _, _ ->
                                retirerDossierTelephone(uri); dlg.dismiss(); afficher() }
                            .setNegativeButton("Annuler", null).show()
                    }), params())
            }
            // The picker result arrives through a callback. A null URI means the user backed out,
            // and nothing is saved.
            box.addView(carte("＋  Ajouter un dossier du téléphone",
                "Téléchargements, Documents, Images…", "#F2F4FA", {
                activity.demanderDossierTelephone { uri ->
                    if (uri != null) {
                        // Taking a persistable grant keeps the tree readable after a restart. A
                        // failure here is ignored, and the folder is still added to the list.
                        try { activity.contentResolver.takePersistableUriPermission(uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION) } catch (_: Exception) {}
                        ajouterDossierTelephone(uri); dlg.dismiss(); afficher()
                    } } }), params())
        }
        // Raccourci « Hors ligne » (apparaît dès qu'il contient quelque chose).
        val horsLigne = lieuHorsLigne()
        // The cast holds because lieuHorsLigne always builds a SourceLocale. list() returns null
        // on an I/O error, and the == true test treats that like an empty folder, hiding the
        // section.
        if ((horsLigne.source as SourceLocale).racine.list()?.isNotEmpty() == true) {
            section(box, "📥  Hors ligne")
            // Sums the length of every file under the offline root, e.g. two files of 1 000 and 2
            // 500 bytes give 3 500, which tailleLisible turns into display text.
            val taille = horsLigne.source.racine.walk().filter { it.isFile }.sumOf { it.length() }
            box.addView(carte("📥  Fichiers hors ligne", "Lisibles sans Internet · " + tailleLisible(taille),
                "#EEF1FA", { dlg.dismiss(); ouvrirLieu(horsLigne) }), params())
        }

        // Mon espace needs a stored token, a non-guest account and the "mon_espace" option, and it
        // is never shown in "telephone" mode.
        if (mode != "telephone" && Identification.aJeton(activity)
            && !Identification.estInvite(activity)
            && Identification.optionPermise(activity, "mon_espace")) {
            section(box, "☁️  Mon espace (sur le serveur)")
            // The card first says it is loading. The quota request below later replaces that
            // detail text.
            val espace = carte("☁️  Mon espace", "Ton dossier personnel · chargement…", "#E1F5EE",
                { dlg.dismiss(); ouvrirLieu(Lieu("Mon espace", "☁️", Distant.source(Distant.espace(activity)))) })
            box.addView(espace, params())
            box.addView(carte("📊  Espace utilisé", "Détail par type de fichier", "#F2F4FA",
                { EspaceDetails.afficher(activity) }), params())

            // Envois encore en attente : on les montre et on propose de les relancer.
            if (EnvoiFond.enAttente(activity) > 0) {
                // The pending count is read again for the title, so the number shown is the one at
                // the moment the card is built.
                box.addView(carte("⬆  Envois en cours (" + EnvoiFond.enAttente(activity) + ")",
                    "Ils continuent en arrière-plan", "#FFF4D6", {
                        EnvoiFond.reprendre(activity); toast("Envois relancés")
                    }), params())
            }

            box.addView(carte("🗑  Corbeille", "Les éléments supprimés restent 30 jours", "#F2F4FA",
                { EspacePlus.corbeille(activity) }), params())
            box.addView(carte("🔗  Mes liens de partage", "Fichiers partagés par lien", "#F2F4FA",
                { EspacePlus.liens(activity) }), params())
            // Asynchronous quota request. The callback rewrites the card's detail line (child 1)
            // with used and quota values on a 200 reply, or a generic sentence otherwise. The as?
            // cast turns the update into a no-op if that child is not a TextView.
            Identification.appel(activity, "fichiers/espace", JSONObject()) { code, rep ->
                (espace.getChildAt(1) as? TextView)?.text = if (code == 200 && rep != null)
                    EspaceDetails.texteCarte(rep.optLong("utilise"), rep.optLong("quota"))
                else "Ton dossier personnel, accessible partout"
            }
        }
        if (voirCloud()) {
            section(box, "🌐  Mes serveurs")
            // Each saved connection shows its type in capitals and its URL. A click browses it; a
            // long click opens an edit or delete menu.
            for (c in Distant.connexions(activity)) box.addView(carte("🌐  ${c.nom}",
                "${c.type.uppercase()} · ${c.url}", "#EEF1FA", {
                    dlg.dismiss(); ouvrirLieu(lieuServeur(c))
                }, {
                    // w is the index in the two-item menu: 0 opens the edit form, and any other
                    // value removes the connection and rebuilds the home dialog.
                    Dialogue(activity).setTitle(c.nom)
                        .setItems(arrayOf("Modifier", "Supprimer")) { _, w ->
                            if (w == 0) { dlg.dismiss(); formulaireServeur(c) }
                            else { Distant.retirer(activity, c.id); dlg.dismiss(); afficher() }
                        }.setNegativeButton("Fermer", null).show()
                }), params())
            // Opening the form with null creates a new connection rather than editing one.
            box.addView(carte("＋  Ajouter un serveur", "WebDAV, FTP, FTPS ou HTTP", "#F2F4FA",
                { dlg.dismiss(); formulaireServeur(null) }), params())
        }

        // Assigned last, so the card lambdas above see a shown dialog. The title follows the
        // current mode.
        dlg = Dialogue(activity)
            .setTitle(if (mode == "cloud") "☁️  Mon cloud" else "📂  Mes fichiers")
            .setView(ScrollView(activity).apply { addView(box) })
            .setNegativeButton("Fermer", null).show()
    }

    // ===== Sources du téléphone (SAF) =====
    private fun dossiersTelephone(): List<Pair<String, String>> {
        // Entries are stored as a JSON array of {uri, nom}. Missing or unreadable data yields an
        // empty list instead of an error.
        val arr = try { JSONArray(prefs.getString("dossiers", "[]")) } catch (_: Exception) { JSONArray() }
        // Array items that are not objects are skipped, and missing keys become empty strings
        // through optString.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            .map { it.optString("uri") to it.optString("nom") }
    }
    private fun ajouterDossierTelephone(uri: Uri) {
        // The display name comes from querying the tree's root document. Any exception, a null
        // cursor or an empty cursor gives the fallback "Dossier".
        val nom = try {
            val doc = DocumentsContract.buildDocumentUriUsingTree(
                uri, DocumentsContract.getTreeDocumentId(uri))
            activity.contentResolver.query(
                doc, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME),
                null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null }
        } catch (_: Exception) { null } ?: "Dossier"
        val u = uri.toString()
        // Any entry with the same URI string is removed before appending, so adding a folder again
        // moves it to the end instead of listing it twice.
        val liste = dossiersTelephone().filterNot { it.first == u } + (u to nom)
        // The whole list is rewritten under one key; apply() commits in memory at once and writes
        // to disk in the background.
        prefs.edit().putString("dossiers", JSONArray(liste.map {
            JSONObject(mapOf("uri" to it.first, "nom" to it.second)) }).toString()).apply()
    }
    private fun retirerDossierTelephone(uri: String) {
        // Filters by the exact URI string, then saves the shorter list the same way
        // ajouterDossierTelephone does.
        val liste = dossiersTelephone().filterNot { it.first == uri }
        prefs.edit().putString("dossiers", JSONArray(liste.map {
            JSONObject(mapOf("uri" to it.first, "nom" to it.second)) }).toString()).apply()
        // The grant release is attempted even when none is held, and any exception is ignored.
        try { activity.contentResolver.releasePersistableUriPermission(Uri.parse(uri),
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION) }
        catch (_: Exception) {}
    }
    /** Vrai si l'appareil propose un sélecteur de dossiers ; sinon on passe
     *  par l'accès direct au stockage. */
    private fun selecteurDisponible(): Boolean = try {
        // resolveActivity returns null when no installed app handles ACTION_OPEN_DOCUMENT_TREE;
        // any exception is also treated as no picker.
        Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).resolveActivity(activity.packageManager) != null
    } catch (_: Exception) { false }
    /**
     * TV devices always use direct storage access, even when a picker exists.
     */
    private fun accesDirect(): Boolean =
        Habillage.typeAppareil(activity) == "tv" || !selecteurDisponible()
    private fun lieuTelephone(uri: String, nom: String) =
        Lieu(nom, "📱", SourceTelephone(activity, Uri.parse(uri)))
    /**
     * A connection whose id equals Distant.ESPACE gets the cloud icon; every other connection gets
     * the globe.
     */
    private fun lieuServeur(c: Connexion) = Lieu(c.nom,
        if (c.id == Distant.ESPACE) "☁️" else "🌐", Distant.source(c))

    /** Lieux en écriture : stockage, dossiers du téléphone, Mon espace et serveurs (hors HTTP lecture seule). */
    private fun lieuxEcriture(): List<Lieu> {
        // Gathers the places offered as copy or move destinations, following the same account
        // options as afficher but ignoring mode.
        val lieux = mutableListOf<Lieu>()
        if (Identification.optionPermise(activity, "fichiers_telephone")) {
            // Only volumes whose root passes canWrite are offered; raw storage also needs
            // direct-access mode and storage permission.
            if (accesDirect() && activity.stockageAutorise()) {
                for ((nom, dossier) in SourceLocale.volumes())
                    if (dossier.canWrite()) lieux += Lieu(nom, "💾", SourceLocale(dossier))
            }
            // Picked phone folders are added without any write check.
            dossiersTelephone().forEach { (uri, nom) -> lieux += lieuTelephone(uri, nom) }
        }
        if (Identification.aJeton(activity) && !Identification.estInvite(activity)
            && Identification.optionPermise(activity, "mon_espace"))
            lieux += Lieu("Mon espace", "☁️", Distant.source(Distant.espace(activity)))
        if (Identification.optionPermise(activity, "serveurs_fichiers"))
            // Connections of type "http" are left out; the server form labels that type as
            // read-only.
            Distant.connexions(activity).filter { it.type != "http" }
                .forEach { lieux += lieuServeur(it) }
        return lieux
    }

    // ===== Navigation =====
    /** Convertit un élément affiché en entrée de source. */
    private fun Element.versEntree() =
        Entree(nom = nom, chemin = chemin, dossier = dossier, taille = taille, date = date)

    /**
     * Shows one folder of a place. pile holds (parent path, parent name) pairs from the root down,
     * and the current folder's name lives in the shared nomCourant, which must be set before each
     * call. Opening "Docs" then "2024" from the root gives pile [("", place name), (path of Docs,
     * "Docs")] and nomCourant "2024".
     */
    private fun parcourir(
        lieu: Lieu, chemin: String, pile: MutableList<Pair<String, String>>
    ) {
        val source = lieu.source
        // The first pile pair is the place root, already shown as lieu.nom, so it is dropped. The
        // current name is appended only below the root. With the example above the title reads
        // "place › Docs › 2024".
        val nomDossier = pile.drop(1).map { it.second } + (if (pile.isEmpty()) emptyList() else listOf(nomCourant))
        val titre = (listOf(lieu.nom) + nomDossier).joinToString(" › ")

        // A refresh dismisses the list and reopens the same path with the same pile, which reloads
        // the listing from the source.
        val rafraichir: (AlertDialog) -> Unit = { dd -> dd.dismiss(); parcourir(lieu, chemin, pile) }

        val boutons = mutableListOf<Pair<String, (AlertDialog) -> Unit>>()
        // Mon espace is recognised by the icon and name pair that afficher and lieuxEcriture give
        // it.
        val espace = lieu.icone == "☁️" && lieu.nom == "Mon espace"
        // The upload button appears only on writable sources that are neither phone folders nor
        // local storage. Mon espace queues files through EnvoiFond and refreshes only if the list
        // is still open; other servers upload directly with a progress dialog.
        if (source.ecriture && source !is SourceTelephone && source !is SourceLocale) boutons += ("⬆ Envoyer ici" to { dd ->
            activity.demanderFichiersTelephone { uris ->
                if (uris.isNotEmpty()) {
                    // Mon espace passe par l'envoi en arrière-plan ; un serveur
                    // externe reçoit l'envoi direct.
                    if (espace) EnvoiFond.ajouter(activity, uris, chemin) {
                        if (dd.isShowing) rafraichir(dd)
                    }
                    else envoyer(source, chemin, uris) { rafraichir(dd) }
                }
            }
        })
        // On success the new folder appears through a refresh; on failure the error is shown and
        // the list stays as it was.
        if (source.ecriture) boutons += ("＋ Dossier" to { dd ->
            demanderNom("Nouveau dossier", "") { n -> tache({ source.creerDossierDans(chemin, n) })
            { _, err -> if (err != null) toast(err) else rafraichir(dd) } }
        })

        // The listing maps each source Entree to an Element and leaves the uri and mime fields at
        // their defaults.
        afficherListe(
            titre = "${lieu.icone} $titre",
            source = source,
            charger = {
                source.lister(chemin).map { Element(it.nom, it.dossier, it.taille, it.date, it.chemin) }
            },
            remonter = if (pile.isEmpty()) null else { dd ->
                dd.dismiss()
                // Pops the last pair: its path becomes the folder to show, and its name becomes
                // the current name again.
                val (cParent, nParent) = pile.removeAt(pile.lastIndex)
                nomCourant = nParent
                parcourir(lieu, cParent, pile)
            },
            ouvrirDossier = { dd, e -> dd.dismiss()
                pile.add(chemin to nomCourant); nomCourant = e.nom
                parcourir(lieu, e.chemin, pile) },
            actions = { dd, e -> actionsElement(dd, lieu, e) { rafraichir(dd) } },
            selection = { dd, choisis -> actionsSelection(lieu, choisis) { rafraichir(dd) } },
            boutons = boutons
        )
    }

    /**
     * Starts at the root with an empty path and an empty pile. nomCourant is set to the place
     * name, so the first subfolder pushes that name as its parent.
     */
    private fun ouvrirLieu(lieu: Lieu) {
        nomCourant = lieu.nom
        parcourir(lieu, "", mutableListOf())
    }

    // ===== Actions sur un élément =====
    private fun actionsElement(dlg: AlertDialog, lieu: Lieu, e: Element, rafraichir: (() -> Unit)) {
        val source = lieu.source
        val choix = mutableListOf<Pair<String, () -> Unit>>()
        if (!e.dossier) {
            // A local content URI exists for phone-folder files (uriDe) and for local storage
            // files (FileProvider with authority package + ".fichiers"). FileProvider throws for a
            // file outside its configured paths, and that case leaves the URI null.
            val uriLocal = (source as? SourceTelephone)?.uriDe(e.chemin)
                ?: (source as? SourceLocale)?.let {
                    try { FileProvider.getUriForFile(activity,
                        activity.packageName + ".fichiers", it.fichier(e.chemin)) }
                    catch (_: Exception) { null }
                }
            // Without a local URI the file is first downloaded into the cache by ouvrirDistant and
            // opened from there.
            choix += "▶  Ouvrir" to { if (uriLocal != null) ouvrirUri(uriLocal, mimeDe(e.nom)) else ouvrirDistant(source, e) }
            // Sharing is offered only for local URIs; remote files get a save-to-Downloads entry
            // instead.
            if (uriLocal != null) choix += "📤  Partager" to {
                // The read grant flag lets the receiving app read the content URI.
                val i = Intent(Intent.ACTION_SEND).apply { type = mimeDe(e.nom)
                    putExtra(Intent.EXTRA_STREAM, uriLocal); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }
                activity.startActivity(Intent.createChooser(i, "Partager « ${e.nom} »"))
            } else choix += "⬇  Enregistrer dans Téléchargements" to { telechargerSurTelephone(source, e) }
        }

        // Partage par lien, seulement pour les fichiers de Mon espace.
        if (!e.dossier && lieu.icone == "☁️" && lieu.nom == "Mon espace")
            // Link sharing is offered only for files, not folders, and only in Mon espace.
            choix += "🔗  Partager par lien" to {
                EspacePlus.partager(activity, e.chemin, e.nom)
            }

        // Les actions "hors ligne" ont du sens vers un serveur distant (pas une
        // source locale déjà sur le téléphone).
        if (source !is SourceTelephone && source !is SourceLocale)
            // Keeping a file offline copies it, without deleting the original, to the root of the
            // Hors ligne folder, then refreshes the current list.
            choix += "📥  Garder hors ligne" to { copierDans(lieu, listOf(e), false,
                lieuHorsLigne(), "", "Hors ligne", rafraichir) }
        choix += "📋  Copier vers…" to { copierVers(lieu, listOf(e), false, rafraichir) }
        // Move, rename and delete are offered only on writable sources.
        if (source.ecriture) {
            choix += "✂️  Déplacer vers…" to { copierVers(lieu, listOf(e), true, rafraichir) }
            choix += "✏️  Renommer" to { demanderNom("Renommer", e.nom) { n ->
                tache({ source.renommer(e.versEntree(), n) })
                { _, err -> if (err != null) toast(err) else rafraichir() } } }
            // For a folder the label warns that its content is deleted too.
            choix += "🗑  Supprimer" + (if (e.dossier) " (avec son contenu)" else "") to {
                // After a successful delete, the place name and path are recorded with
                // Activite.noter before the list refreshes.
                confirmer("Supprimer « ${e.nom} » ?") { tache({ source.supprimer(e.versEntree()) })
                { _, err -> if (err != null) toast(err) else { Activite.noter(activity,
                    "suppression", "${lieu.nom} : ${e.chemin}"); rafraichir() } } }
            }
        }
        // The tapped index w maps back to choix because labels and actions come from the same
        // ordered list.
        Dialogue(activity).setTitle(if (e.dossier) "📁  ${e.nom}" else e.nom)
            .setItems(choix.map { it.first }.toTypedArray()) { _, w -> choix[w].second() }
            .setNegativeButton("Fermer", null).show()
    }

    /** Actions sur un lot coché. Copier est toujours proposé ; Déplacer et
     *  Supprimer si la source est en écriture ; l'export vers Téléchargements
     *  suppose une source distante et aucun dossier dans le lot. */
    private fun actionsSelection(lieu: Lieu, choisis: List<Element>, rafraichir: (() -> Unit)) {
        // Copy is always offered. Move and delete follow the source's write flag, as in
        // actionsElement.
        val choix = mutableListOf<Pair<String, () -> Unit>>()
        choix += "📋  Copier vers…" to { copierVers(lieu, choisis, false, rafraichir) }
        if (lieu.source.ecriture) {
            choix += "✂️  Déplacer vers…" to { copierVers(lieu, choisis, true, rafraichir) }
            choix += "🗑  Supprimer" to {
                confirmer("Supprimer ces ${choisis.size} élément(s) ?") {
                    supprimerSelection(lieu.source, choisis, rafraichir)
                }
            }
        }
        // Download is offered only for remote sources and only when no folder is selected, because
        // telechargerSurTelephone handles single files.
        if (lieu.source !is SourceTelephone && lieu.source !is SourceLocale && choisis.none { it.dossier })
            choix += "⬇  Enregistrer dans Téléchargements" to {
                // Each file gets its own progress dialog and task, so the downloads run at the
                // same time.
                choisis.forEach { telechargerSurTelephone(lieu.source, it) }
            }
        Dialogue(activity).setTitle("${choisis.size} élément(s) sélectionné(s)")
            .setItems(choix.map { it.first }.toTypedArray()) { _, w -> choix[w].second() }
            .setNegativeButton("Fermer", null).show()
    }

    private fun supprimerSelection(source: Source, choisis: List<Element>,
                                   rafraichir: (() -> Unit)) {
        val p = progression("Suppression")
        tache({
            // Cancellation is checked before each item, so an item whose deletion has already
            // started is still deleted.
            choisis.forEachIndexed { i, e ->
                if (p.annule) throw Annule()
                handler.post {
                    p.texte.text = "${i + 1} / ${choisis.size} : ${e.nom}"
                    // Progress is out of 1000, e.g. item 2 of 3 gives 2 × 1000 / 3 = 666. It is
                    // posted before the delete, so the bar shows the item being deleted.
                    p.barre.progress = ((i + 1) * 1000 / choisis.size)
                }
                source.supprimer(e.versEntree())
            }
        }) { _, err -> p.dlg.dismiss(); toast(err ?: "Supprimé"); rafraichir() }
    }

    // ===== Copier / Déplacer vers une autre source =====
    /** Cible commune de copier et déplacer : on choisit un lieu + un
     *  dossier, puis on y copie [elements]. Évite de dupliquer la
     *  navigation entre les deux opérations. */
    private fun copierVers(depart: Lieu, elements: List<Element>, deplacer: Boolean, apres: () -> Unit) {
        // Only the dialog title differs between copy and move; the chosen place, path and display
        // name go straight to copierDans.
        val verbe = if (deplacer) "Déplacer vers…" else "Copier vers…"
        choisirDestination(verbe) { arrivee, dossier, destNom ->
            copierDans(depart, elements, deplacer, arrivee, dossier, destNom, apres)
        }
    }

    /** Raccourci « Hors ligne » : dossier local persistant. */
    private fun lieuHorsLigne(): Lieu {
        // Uses app-specific external storage when available, else internal files. mkdirs does
        // nothing when the folder exists, so each call returns the same root.
        val racine = File(activity.getExternalFilesDir(null) ?: activity.filesDir, "HorsLigneFichiers")
        racine.mkdirs()
        return Lieu("Hors ligne", "📥", SourceLocale(racine))
    }

    /** Copie (ou déplace) des éléments d'un lieu vers un dossier d'un autre lieu. */
    private fun copierDans(
        depart: Lieu, elements: List<Element>, deplacer: Boolean, lieuArrivee: Lieu,
        dossierArrivee: String, destNom: String, apres: () -> Unit
    ) {
        val verbe = if (deplacer) "Déplacement" else "Copie"
        val p = progression("$verbe en cours…")
        tache({
            // n counts files only; folders are recreated but not counted. Its final value becomes
            // the task result.
            var n = 0
            // Parcours récursif : les dossiers sont recréés, les fichiers transférés.
            fun depose(e: Entree, dossier: String) {
                // Checked at every entry, folders included, so cancelling stops a deep tree before
                // the next entry.
                if (p.annule) throw Annule()
                if (e.dossier) {
                    // creerDossierDans returns the new folder's path in the destination. That path
                    // becomes the parent for the children, which are listed from the source by
                    // their own paths.
                    val sousDossier = lieuArrivee.source.creerDossierDans(dossier, e.nom)
                    depart.source.lister(e.chemin).forEach { f -> depose(f, sousDossier) }
                } else {
                    n++
                    handler.post { p.dlg.setTitle("$verbe n° $n : ${e.nom}") }
                    // Each file transfer also reports progress through the same dialog, and can
                    // throw Annule.
                    transferer(depart.source, e, lieuArrivee.source, dossier, p)
                }
            }
            // For a move, the source items are deleted only after every element has copied without
            // an exception, so a failed or cancelled copy leaves the source intact.
            for (e in elements) depose(e.versEntree(), dossierArrivee)
            // Déplacement : suppression à la source une fois la copie faite.
            if (deplacer) for (e in elements) depart.source.supprimer(e.versEntree())
            // This count becomes nb in the callback; on failure nb is null and only the error
            // toast is shown.
            n
        }) { nb, err ->
            p.dlg.dismiss()
            if (err != null) toast("❌ " + err)
            else toast("✅ ${nb ?: 0} fichier(s) ${if (deplacer) "déplacé(s)" else "copié(s)"} vers $destNom")
            // apres runs after either outcome, so the list refreshes even after a partial copy.
            apres()
        }
    }

    /**
     * Transfère UNE ressource entre deux sources (streaming).
     * Cas 1 : la source a [Source.ouvrirLecture] → flux direct.
     * Cas 2 : flux via tuyau + un thread de production (producteur-consommateur).
     */
    private fun transferer(src: Source, e: Entree, dst: Source, dossier: String, p: Progression) {
        val flux = src.ouvrirLecture(e.chemin)
        if (flux != null) {
            // use closes the read stream even when the upload throws. The suivi callback reports
            // progress and throws Annule once cancelled.
            flux.use { dst.envoyerDans(dossier, e.nom, it, e.taille, suivi(p, e.taille)) }
            return
        }
        // Pipe with a 256 KiB buffer: the producer thread writes the download into sortie while
        // this thread uploads from entree. The producer blocks when the buffer is full until the
        // upload reads more.
        val entree = PipedInputStream(256 * 1024)
        val sortie = PipedOutputStream(entree)
        val erreur = AtomicReference<Exception?>(null)
        // On a download failure the producer records the exception and closes the read end, so the
        // upload's next read fails instead of waiting.
        val producteur = Thread {
            // sortie.use closes the write end when the download finishes, which gives the reader
            // end-of-stream.
            try { sortie.use { src.telecharger(e.chemin, it) { } } }
            catch (ex: Exception) {
                erreur.set(ex)
                try { entree.close() } catch (_: Exception) {}
            }
        }
        producteur.start()
        // The upload runs on the calling thread. Annule passes through unchanged; any other
        // exception is replaced by the producer's recorded error when there is one, so the message
        // shown is the download's rather than the pipe's.
        try { dst.envoyerDans(dossier, e.nom, entree, e.taille, suivi(p, e.taille)) }
        catch (ex: Annule) { throw ex }
        catch (ex: Exception) { throw erreur.get() ?: ex }
        finally {
            // Closing the read end lets a producer still writing fail out of its write. join then
            // waits at most 30 seconds for it.
            try { entree.close() } catch (_: Exception) {}
            producteur.join(30_000)
        }
        // A producer error is raised even when the upload itself returned normally.
        erreur.get()?.let { throw it }
    }

    private fun choisirDestination(titre: String, fin: (Lieu, String, String) -> Unit) {
        val lieux = lieuxEcriture()
        // With no writable place the user is told what to add, and no dialog opens.
        if (lieux.isEmpty()) {
            toast("Ajoute d'abord un dossier du téléphone ou un serveur"); return
        }
        Dialogue(activity).setTitle(titre)
            .setItems(lieux.map { it.icone + "  " + it.nom }.toTypedArray()) { _, w ->
                // Navigation récursive vers un dossier de la source choisie.
                nomDest = lieux[w].nom
                // nomDest is set to the place name before entering its root, mirroring what
                // ouvrirLieu does with nomCourant.
                naviguerDestination(lieux[w], "", mutableListOf(), titre, fin)
            }
            .setNegativeButton("Annuler", null).show()
    }

    /**
     * Name of the folder currently shown in the destination picker. It is kept apart from
     * nomCourant, so picking a destination never changes the browse titles.
     */
    private var nomDest = ""
    /** Navigue dans une cible ; « 📥 Ici » valide le dossier courant. Bouton
     *  « Parent » remonte la pile. */
    private fun naviguerDestination(
        lieu: Lieu, chemin: String, pile: MutableList<Pair<String, String>>,
        titre: String, fin: (Lieu, String, String) -> Unit
    ) {
        // Same title scheme as parcourir: the root pair is dropped, and nomDest is appended only
        // below the root.
        val nomIci = (listOf(lieu.nom) + pile.drop(1).map { it.second } +
            listOfNotNull(if (pile.isNotEmpty()) nomDest else null)).joinToString(" › ")
        lateinit var dlg: AlertDialog
        val box = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(2), dp(16), dp(8)) }
        // Creating a folder here moves into it on success, pushing the current (path, name) pair
        // first.
        box.addView(carte("＋  Nouveau dossier ici", "", "#F2F4FA", {
            demanderNom("Nouveau dossier", "") { n -> tache({ lieu.source.creerDossierDans(chemin, n) })
            { nouveauChemin, err -> if (err == null && nouveauChemin != null) {
                dlg.dismiss(); pile.add(chemin to nomDest); nomDest = n
                naviguerDestination(lieu, nouveauChemin, pile, titre, fin)
            } else toast(err ?: "Erreur") } }
        }), params())
        val liste = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        liste.addView(TextView(activity).apply { text = "Chargement…"; setTextColor(Color.GRAY) })
        box.addView(liste)
        // The title joins the action verb, the place icon and the path built above; "Ici" hands
        // that same path text to fin as the display name.
        val b = Dialogue(activity).setTitle("$titre  ${lieu.icone} $nomIci")
            .setView(ScrollView(activity).apply { addView(box) })
            .setPositiveButton("📥  Ici") { _, _ -> fin(lieu, chemin, nomIci) }
            .setNegativeButton("Annuler", null)
        // The neutral button gets a null listener here and its real listener after show. That
        // skips the builder's automatic dismiss; the handler dismisses the dialog itself.
        if (pile.isNotEmpty()) b.setNeutralButton("⬅ Parent", null)
        dlg = b.show().also { if (pile.isNotEmpty()) it.getButton(AlertDialog.BUTTON_NEUTRAL)?.setOnClickListener {
            // Pops the parent pair and restores its name before reopening, the reverse of the
            // pushes below.
            dlg.dismiss(); val (c, nom) = pile.removeAt(pile.lastIndex); nomDest = nom
            naviguerDestination(lieu, c, pile, titre, fin) } }
        // Chargement asynchrone de la liste.
        tache({ lieu.source.lister(chemin).filter { it.dossier } })
        { dossiers, err -> if (!dlg.isShowing) return@tache; liste.removeAllViews()
            // Errors appear inside the list area; the "Ici" button still works for the current
            // path.
            if (err != null) { liste.addView(TextView(activity).apply { text = "⚠️ $err" }); return@tache }
            if (dossiers.isNullOrEmpty()) liste.addView(TextView(activity).apply { text = "Pas de sous-dossier"; setTextColor(Color.GRAY) })
            // Only subfolders are listed; each push records the current path and name before
            // descending.
            dossiers?.forEach { d -> liste.addView(carte("📁  ${d.nom}", "", "#EEF1FA", {
                dlg.dismiss(); pile.add(chemin to nomDest); nomDest = d.nom
                naviguerDestination(lieu, d.chemin, pile, titre, fin) }), params()) } }
    }

    // ===== Moteur de listing commun =====
    /**
     * Affiche une liste navigable (chargement, filtre, tri, sélection).
     * Ne manipule que des [Element] et des actions.
     */
    private fun afficherListe(
        titre: String,
        source: Source,
        charger: () -> List<Element>,
        remonter: ((AlertDialog) -> Unit)?,
        ouvrirDossier: (AlertDialog, Element) -> Unit,
        actions: (AlertDialog, Element) -> Unit,
        selection: (AlertDialog, List<Element>) -> Unit,
        boutons: List<Pair<String, (AlertDialog) -> Unit>> = emptyList()
    ) {
        val box = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(2), dp(16), dp(8)) }
        val liste = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        lateinit var dlg: AlertDialog
        // Holds the last loaded listing; filtering, sorting and the selection count are all
        // recomputed from it on each render.
        var elements = listOf<Element>()
        var modeSelection = false
        // Selection is keyed by path, so the checks survive re-sorting and filtering.
        val choisis = mutableSetOf<String>()   // clé = chemin (stable et unique)
        // Dates are formatted day first in the French locale, e.g. a timestamp shows as 05/03/2024
        // 14:30.
        val fmt = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE)

        // Barre d'outils.
        val barre = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL
            setPadding(0, dp(4), 0, dp(6)) }
        // Champ de filtre.
        val filtre = EditText(activity).apply {
            hint = "🔍  Filtrer dans ce dossier"; textSize = 14f
            setSingleLine(true); inputType = InputType.TYPE_CLASS_TEXT
            Habillage.clavierSurDemande(this)   // clavier seulement sur demande
        }
        val barreSelection = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(4), 0, dp(6)); visibility = View.GONE }

        // Declared lateinit so the selection bar's buttons can call the renderer before it is
        // defined below.
        lateinit var rendre: () -> Unit            // déclaré avant pour être capturé par majBarreSelection

        // The selection bar is rebuilt on each render, so its button label always shows the
        // current count.
        fun majBarreSelection() {
            barreSelection.removeAllViews()
            barreSelection.visibility = if (modeSelection) View.VISIBLE else View.GONE
            if (!modeSelection) return
            barreSelection.addView(bouton("✔ Actions (${choisis.size})") {
                // Checked paths are intersected with the current elements, so stale keys are
                // ignored.
                val sel = elements.filter { it.chemin in choisis }
                if (sel.isEmpty()) toast("Coche au moins un élément") else selection(dlg, sel)
            }, lpBouton())
            barreSelection.addView(bouton("Tout") {
                // "Tout" toggles against the full list, not the filtered one: with 3 elements, 3
                // checked clears all, while 2 checked adds all three.
                if (choisis.size == elements.size) choisis.clear()
                else choisis.addAll(elements.map { it.chemin })
                rendre()
            }, lpBouton())
            barreSelection.addView(bouton("✖") { modeSelection = false; choisis.clear(); rendre() })
        }

        fun rendreImpl() {
            liste.removeAllViews()
            majBarreSelection()
            // Case-insensitive substring match after trimming; an empty query keeps everything.
            val q = filtre.text.toString().trim().lowercase()
            // compareBy with !it.dossier puts folders first, because false sorts before true. Date
            // and size are negated for newest or largest first, and names compare lowercased.
            val filtres = elements.filter { q.isEmpty() || it.nom.lowercase().contains(q) }
            // Tri : dossiers d'abord, puis critère.
            val triees = when (tri) {
                "date" -> filtres.sortedWith(compareBy({ !it.dossier }, { -it.date }))
                "taille" -> filtres.sortedWith(compareBy({ !it.dossier }, { -it.taille }))
                else -> filtres.sortedWith(compareBy({ !it.dossier }, { it.nom.lowercase() }))
            }
            if (triees.isEmpty()) liste.addView(TextView(activity).apply {
                text = if (q.isEmpty()) "Dossier vide" else "Aucun résultat"; setTextColor(Color.GRAY) })
            triees.forEach { e ->
                val icone = if (e.dossier) "📁" else iconeDe(e.nom)
                // Check boxes appear only in selection mode; the checked state comes from the path
                // set.
                val coche = if (!modeSelection) "" else if (e.chemin in choisis) "☑  " else "☐  "
                // A negative size or a non-positive date is left out, and the remaining parts are
                // joined with " · ", so a folder with no size shows only its date.
                val info = listOf(if (e.taille >= 0) Distant.taille(e.taille) else "",
                    if (e.date > 0) fmt.format(Date(e.date)) else "").filter { it.isNotBlank() }.joinToString(" · ")
                liste.addView(carte("$coche$icone  ${e.nom}", info,
                    if (e.chemin in choisis) "#DCE7FF" else if (e.dossier) "#EEF1FA" else "#F2F4FA",
                    {
                        // add returns false when the path is already present, in which case it is
                        // removed, making one tap a toggle.
                        if (modeSelection) { if (!choisis.add(e.chemin)) choisis.remove(e.chemin); rendre() }
                        else if (e.dossier) ouvrirDossier(dlg, e) else actions(dlg, e)
                    }, { if (modeSelection) { if (!choisis.add(e.chemin)) choisis.remove(e.chemin); rendre() } else actions(dlg, e) }), params())
            }
        }
        // Assigning here completes the forward reference captured by the selection bar.
        rendre = ::rendreImpl

        boutons.forEach { (t, f) -> barre.addView(bouton(t) { f(dlg) }, lpBouton()) }
        // Switching selection mode either way clears the checked set.
        barre.addView(bouton("☑ Sélection") { modeSelection = !modeSelection; choisis.clear(); rendre() }, lpBouton())
        val triBtn = bouton("⇅ " + when (tri) { "date" -> "Date"; "taille" -> "Taille"; else -> "Nom" }) {}
        triBtn.setOnClickListener {
            // Cycles the shared tri and relabels the button; later lists open with the new order.
            tri = when (tri) { "nom" -> "date"; "date" -> "taille"; else -> "nom" }
            triBtn.text = "⇅ " + when (tri) { "date" -> "Date"; "taille" -> "Taille"; else -> "Nom" }
            rendre()
        }
        barre.addView(triBtn)
        box.addView(HorizontalScrollView(activity).apply { isHorizontalScrollBarEnabled = false; addView(barre) })
        box.addView(barreSelection)
        box.addView(filtre, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(6) })
        box.addView(liste)
        // Each text change re-renders from elements, without reloading from the source.
        filtre.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { rendre() }
        })

        liste.addView(TextView(activity).apply { text = "Chargement…"; setTextColor(Color.GRAY); setPadding(dp(2), dp(8), 0, dp(8)) })

        val b = Dialogue(activity).setTitle(titre)
            .setView(ScrollView(activity).apply { addView(box) })
            .setNegativeButton("Fermer", null)
        // Same pattern as the destination picker: the null listener set here is replaced after
        // show, and remonter dismisses the dialog itself.
        if (remonter != null) b.setNeutralButton("⬅ Dossier parent", null)
        dlg = b.show()
        if (remonter != null) dlg.getButton(AlertDialog.BUTTON_NEUTRAL)?.setOnClickListener { remonter(dlg) }
        // Bouton Retour : quitte le mode sélection, ou remonte d'un dossier si
        // la navigation le permet ; sinon laisse faire (ferme le dialogue).
        dlg.setOnKeyListener { _, code, ev ->
            if (code == KeyEvent.KEYCODE_BACK && ev.action == KeyEvent.ACTION_UP) {
                // Back is handled on key-up only. Returning true consumes it; false lets the
                // dialog close normally.
                when {
                    modeSelection -> { modeSelection = false; choisis.clear(); rendre(); true }
                    remonter != null -> { remonter(dlg); true }
                    else -> false
                }
            } else false
        }

        // On success the elements are stored and rendered; on failure the list shows the error
        // text, with "Erreur" when the message is null.
        tache(charger) { res, err ->
            if (!dlg.isShowing) return@tache
            if (err != null || res == null) {
                liste.removeAllViews()
                liste.addView(TextView(activity).apply { text = "⚠️ ${err ?: "Erreur"}"
                    setTextColor(Color.parseColor("#791F1F")) })
                return@tache
            }
            elements = res
            rendre()
        }
    }

    /** Bouton pour la ligne d'outils. */
    private fun bouton(t: String, f: () -> Unit) = TextView(activity).apply {
        // Toolbar buttons are focusable text views with a rounded dark background, so D-pad users
        // can reach them.
        text = t; textSize = 13f; setTypeface(null, Typeface.BOLD); setTextColor(Color.WHITE)
        setPadding(dp(12), dp(8), dp(12), dp(8)); isFocusable = true
        background = GradientDrawable().apply { cornerRadius = dp(18).toFloat(); setColor(Color.parseColor("#14174A")) }
        setOnClickListener { f() }
    }

    // ===== Progression (commune) =====
    private class Progression(val dlg: AlertDialog, val barre: ProgressBar, val texte: TextView) { @Volatile var annule = false }
    private fun progression(titre: String): Progression {
        val barre = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply { max = 1000 }
        val texte = TextView(activity).apply { setPadding(0, dp(6), 0, 0) }
        // The button lambda is built before the Progression exists, so p starts null and is filled
        // in right after show.
        var p: Progression? = null
        val dlg = Dialogue(activity).setTitle(titre)
            .setView(LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL
                setPadding(dp(22), dp(10), dp(22), 0); addView(barre); addView(texte) })
            .setCancelable(false).setNegativeButton("Annuler") { _, _ -> p?.annule = true }
            .show()
        p = Progression(dlg, barre, texte)
        return p
    }
    /**
     * Returns the callback handed to sources. It runs on the worker thread and throws Annule to
     * abort the transfer from inside the source's loop.
     */
    private fun suivi(p: Progression, total: Long): (Long) -> Unit = { fait ->
        if (p.annule) throw Annule()
        handler.post {
            // fait × 1000 is computed in Long before toInt, e.g. 250 000 of 1 000 000 gives 250.
            // With a total of 0 or less the bar turns indeterminate and only the amount done is
            // shown.
            if (total > 0) p.barre.progress = (fait * 1000 / total).toInt() else p.barre.isIndeterminate = true
            p.texte.text = Distant.taille(fait) + if (total > 0) " / " + Distant.taille(total) else ""
        }
    }

    // ===== Ouverture / téléchargement de fichiers distants =====
    private var nomCourant = ""

    private fun ouvrirDistant(source: Source, e: Element) {
        // Cache files last modified more than 24 hours ago are removed before each new open.
        val dossier = File(activity.cacheDir, "ouverts").apply { mkdirs() }
        // Purge ce qui traîne de séances précédentes (> 24 h).
        dossier.listFiles()?.filter { System.currentTimeMillis() - it.lastModified() > 86_400_000L }
            ?.forEach { it.delete() }
        // fichierDans refuses names that would leave the cache folder; those files are not opened.
        val f = fichierDans(dossier, e.nom) ?: run { toast("Nom de fichier invalide"); return }
        val p = progression("Ouverture de « ${e.nom} »")
        // Downloads into the cache file; on error the partial file is deleted, otherwise it is
        // opened through a FileProvider URI.
        tache({ f.outputStream().use { source.telecharger(e.chemin, it, suivi(p, e.taille)) } }) { _, err ->
            p.dlg.dismiss()
            if (err != null) { f.delete(); toast(err); return@tache }
            val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fichiers", f)
            ouvrirUri(uri, mimeDe(e.nom))
        }
    }

    // ===== Téléchargements (MediaStore) =====
    private fun telechargerSurTelephone(source: Source, e: Element) {
        // Before API 29, writing public Downloads needs storage permission. From 29 on, MediaStore
        // is used and no permission is checked here.
        if (Build.VERSION.SDK_INT < 29 && !activity.ecritureAutorisee()) {
            toast("Autorise l'accès au stockage, puis réessaie"); return
        }
        val p = progression("Enregistrement de « ${e.nom} »")
        tache({ enregistrerTelechargement(e, source, p) }) { _, err ->
            p.dlg.dismiss()
            toast(if (err == null)
                "« ${e.nom} » enregistré dans Téléchargements" else err)
        }
    }

    /** Copie le flux distant dans un fichier Téléchargements public. */
    private fun enregistrerTelechargement(e: Element, source: Source, p: Progression): Any? {
        // Returns MediaStore's update count on API 29 and above, or Unit below; callers only use
        // the error.
        val mime = mimeDe(e.nom)
        if (Build.VERSION.SDK_INT >= 29) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, e.nom)
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                // IS_PENDING 1 keeps the new entry hidden from other apps until the write ends and
                // it is reset to 0.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val uri = activity.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: throw ErreurDistante("Téléchargements indisponible")
            // Any failure while writing, including a null output stream hitting !!, deletes the
            // pending entry before rethrowing.
            try {
                activity.contentResolver.openOutputStream(uri)!!.use { out ->
                    source.telecharger(e.chemin, out, suivi(p, e.taille))
                }
                val fin = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
                return activity.contentResolver.update(uri, fin, null, null)
            } catch (ex: Exception) { activity.contentResolver.delete(uri, null, null); throw ex }
        } else {
            // Below API 29 the public Downloads directory is written directly.
            @Suppress("DEPRECATION")
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            dir.mkdirs()
            val f = fichierDans(dir, e.nom) ?: throw ErreurDistante("Nom de fichier invalide")
            // A failed download deletes the partial file before the error goes back to tache.
            try { f.outputStream().use { source.telecharger(e.chemin, it, suivi(p, e.taille)) } }
            catch (ex: Exception) { f.delete(); throw ex }
            return Unit
        }
    }

    /** Fichier [nom] placé directement dans [dossier], ou null si le nom en sort. */
    private fun fichierDans(dossier: File, nom: String): File? {
        // Comparing canonical parents accepts "a.txt" but rejects "../a.txt" or "sub/a.txt", whose
        // parent differs. Any exception also yields null.
        val f = File(dossier, nom)
        return try {
            if (f.canonicalFile.parentFile == dossier.canonicalFile) f else null
        } catch (_: Exception) { null }
    }

    // ===== Envoi téléphone → dossier courant =====

    private fun infosUri(uri: Uri): Pair<String, Long> {
        // Defaults to the URI's last path segment and a size of -1, meaning unknown. A successful
        // OpenableColumns query overrides either value when the column is present.
        var nom = uri.lastPathSegment?.substringAfterLast('/') ?: "fichier"; var taille = -1L
        try { activity.contentResolver.query(uri, arrayOf(
            OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use {
            if (it.moveToFirst()) { it.getString(0)?.let { n -> nom = n }
                if (!it.isNull(1)) taille = it.getLong(1) } } } catch (_: Exception) {}
        return nom to taille
    }

    /**
     * Files upload one after another; an exception, cancellation included, stops the rest of the
     * batch and the toast shows it.
     */
    private fun envoyer(source: Source, chemin: String, uris: List<Uri>, fini: () -> Unit) {
        val p = progression("Envoi de ${uris.size} fichier(s)")
        tache({
            uris.forEachIndexed { i, uri ->
                val (nom, taille) = infosUri(uri)
                handler.post { p.dlg.setTitle("Envoi ${i + 1}/${uris.size} : $nom") }
                // Each file is sent to its name joined onto the current folder path; a null input
                // stream throws and ends the batch.
                activity.contentResolver.openInputStream(uri)!!.use { input ->
                    source.envoyer(joindreChemin(chemin, nom), input, taille, suivi(p, taille))
                }
            }
        }) { _, err -> p.dlg.dismiss(); toast(err ?: "Envoi terminé"); fini() }
    }

    // ===== Ajout / édition d'une connexion =====
    private fun formulaireServeur(existant: Connexion?) {
        val types = listOf("webdav" to "WebDAV", "ftp" to "FTP", "ftps" to "FTPS (sécurisé)",
            "http" to "HTTP (lecture seule)")
        // Updated by the radio buttons and read when the form is validated, so Test and Save use
        // the type selected at that moment.
        var type = existant?.type ?: "webdav"
        val nom = champ("Nom (ex. NAS du salon)", existant?.nom ?: "")
        // champ gives every field the URI variation, so name and login are reset to plain text
        // afterwards.
        nom.inputType = InputType.TYPE_CLASS_TEXT
        val url = champ("Adresse (ex. https://nas.exemple.fr/webdav)", existant?.url ?: "")
        val util = champ("Identifiant (facultatif)", existant?.utilisateur ?: "")
        util.inputType = InputType.TYPE_CLASS_TEXT
        val mdp = champ("Mot de passe (facultatif)", existant?.mdp ?: "", mdp = true)
        val groupe = RadioGroup(activity).apply { orientation = LinearLayout.VERTICAL }
        for ((k, libelle) in types) {
            // generateViewId gives each radio button a unique id, which RadioGroup needs to keep
            // only one checked.
            groupe.addView(RadioButton(activity).apply { id = View.generateViewId(); text = libelle
                isChecked = k == type
                setOnClickListener { type = k
                    // Only the hint follows the chosen type; an address already typed is left
                    // unchanged.
                    url.hint = when (k) { "ftp" -> "Adresse (ex. ftp://192.168.1.10/partage)"
                        "ftps" -> "Adresse (ex. ftp://192.168.1.10/partage)"
                        "http" -> "Adresse (ex. https://exemple.fr/fichiers/)"
                        else -> "Adresse (ex. https://nas.exemple.fr/webdav)" } } })
        }
        val box = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(6), dp(20), 0)
            addView(groupe); addView(nom); addView(url); addView(util); addView(mdp)
            addView(TextView(activity).apply { text = "Les identifiants sont gardés dans " +
                "l'espace privé de l'appli et suivent ton compte sur tes autres appareils."
                textSize = 12f; setTextColor(Color.GRAY); setPadding(0, dp(8), 0, 0) }) }
        // Save and Test get null listeners that are replaced after show, so failed validation
        // keeps the form open.
        val dlg = Dialogue(activity).setTitle(if (existant == null) "Ajouter un serveur"
            else "Modifier « ${existant.nom} »").setView(ScrollView(activity).apply { addView(box) })
            .setPositiveButton("Enregistrer", null).setNeutralButton("Tester", null)
            .setNegativeButton("Retour") { _, _ -> afficher() }
            .show()
        // Test builds a connection without saving it, lists its root, and reports the number of
        // items found.
        dlg.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
            val c = lire(url, type, existant, nom, util, mdp) ?: return@setOnClickListener
            toast("Test en cours…")
            tache({ Distant.source(c).lister("").size }) { nb, err ->
                if (err != null) toast("❌ $err")
                else toast("✅ Connexion réussie (${nb} éléments)")
            }
        }
        // Saving keeps the original id when editing, so the existing connection is updated rather
        // than duplicated.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val c = lire(url, type, existant, nom, util, mdp) ?: return@setOnClickListener
            Distant.enregistrer(activity, c); dlg.dismiss(); afficher()
        }
    }

    private fun champ(hint: String, valeur: String, mdp: Boolean = false) = EditText(activity).apply {
        this.hint = hint; setText(valeur); inputType = InputType.TYPE_CLASS_TEXT or
            (if (mdp) InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_TEXT_VARIATION_URI)
    }

    private fun lire(url: EditText, type: String, existant: Connexion?,
                      nom: EditText, util: EditText, mdp: EditText): Connexion? {
        var adr = url.text.toString().trim()
        // An empty address marks the field in error and returns null, which stops both Test and
        // Save.
        if (adr.isEmpty()) { url.error = "Adresse obligatoire"; return null }
        if (!adr.contains("://")) adr = (if (type.startsWith("ftp")) type + "://" else "https://") + adr
        // FTPS : une adresse saisie en ftp:// passe en ftps://.
        if (type == "ftps" && adr.startsWith("ftp://")) adr = "ftps://" + adr.removePrefix("ftp://")
        // A new id is drawn only for new connections. A blank name falls back to the host parsed
        // from the address, or "Serveur" when there is none.
        return Connexion(existant?.id ?: Distant.nouvelId(),
            nom.text.toString().trim().ifBlank { Uri.parse(adr).host ?: "Serveur" },
            type, adr, util.text.toString().trim(), mdp.text.toString())
    }

    // ===== Dialogues utilitaires =====
    private fun demanderNom(titre: String, valeur: String, fin: (String) -> Unit) {
        // The cursor lands before the last dot, e.g. "photo.jpg" puts it at 5. Without a dot the
        // whole name is kept, so the cursor goes to the end.
        val champ = EditText(activity).apply { setText(valeur); setSelection(
            // Renommer : curseur placé avant l'extension, pour retaper le nom vite.
            valeur.substringBeforeLast('.').length); inputType = InputType.TYPE_CLASS_TEXT }
        // The name is trimmed and "/" becomes "-", which keeps it a single path component. An
        // empty result is dropped and fin is never called.
        Dialogue(activity).setTitle(titre).setView(LinearLayout(activity)
            .apply { setPadding(dp(20), dp(8), dp(20), 0); addView(champ, LinearLayout.LayoutParams(-1, -2)) })
            .setPositiveButton("OK") { _, _ -> champ.text.toString().trim().replace("/", "-")
                .takeIf { it.isNotEmpty() }?.let(fin) }
            .setNegativeButton("Annuler", null).show()
    }
    /**
     * The confirm button always reads "Supprimer", since only deletions use this dialog.
     */
    private fun confirmer(question: String, oui: () -> Unit) {
        Dialogue(activity).setTitle(question).setPositiveButton("Supprimer") { _, _ -> oui() }
            .setNegativeButton("Annuler", null).show()
    }

    private fun mimeDe(nom: String) = MimeTypeMap.getSingleton()
        .getMimeTypeFromExtension(nom.substringAfterLast('.', "").lowercase()) ?: "*/*"
    /**
     * Tests run in order, so a zip type gets the archive icon before the text check. ".apk" is
     * matched by name, and only after every MIME test has failed.
     */
    private fun iconeDe(nom: String): String {
        val m = mimeDe(nom)
        return when {
            m.startsWith("image/") -> "🖼"
            m.startsWith("video/") -> "🎬"
            m.startsWith("audio/") -> "🎵"
            m == "application/pdf" -> "📕"
            m.contains("zip") || m.contains("compressed") || m.contains("tar") -> "🗜"
            m.startsWith("text/") -> "📝"
            nom.endsWith(".apk") -> "📦"
            else -> "📄"
        }
    }
    /**
     * All opening, local or cached, goes through the activity's ouvrirMedia with the guessed MIME
     * type.
     */
    private fun ouvrirUri(uri: Uri, mime: String) {
        activity.ouvrirMedia(uri, mime)
    }

    companion object {
        /**
         * L'appui long sur une ligne d'afficherListe, sous forme détachée (AfficherListeAction) :
         * en mode sélection, coche ou décoche la ligne (les cochés sont des chemins) et redessine ;
         * sinon ouvre les actions de l'élément (la fonction est `actions(dlg, e)`).
         */
        @Suppress("UNCHECKED_CAST")
        fun afficherListeAction(
            modeSelection: Ref.BooleanRef, choisis: LinkedHashSet<Element>, e: Element,
            rendre: Ref.ObjectRef<() -> Unit?>, actions: (List<Element?>?, Boolean?) -> Unit,
            dlg: Ref.ObjectRef<AlertDialog?>
        ) {
            val coches = (choisis as MutableSet<Any>)
            if (modeSelection.element) { if (!coches.add(e.chemin)) coches.remove(e.chemin); rendre.element() }
            else (actions as (AlertDialog?, Element) -> Unit)(dlg.element, e)
        }

        /**
         * Le clic sur un sous-dossier de naviguerDestination, sous forme détachée
         * (NaviguerDestinationAction) : entre dans le dossier en empilant le dossier courant.
         * `pile` est la pile (chemin, nom) et `fin` le rappel (Lieu, chemin, nom).
         */
        @Suppress("UNCHECKED_CAST")
        fun naviguerDestinationAction(
            dlg: Ref.ObjectRef<AlertDialog?>, pile: List<Lieu>, chemin: String, ecran: EcranFichiers,
            d: Entree, lieu: Lieu?, titre: String, fin: (Entree?, Lieu?, Boolean?) -> Unit
        ) {
            val p = (pile as Any) as MutableList<Pair<String, String>>
            dlg.element?.dismiss(); p.add(chemin to ecran.nomDest); ecran.nomDest = d.nom
            ecran.naviguerDestination(lieu!!, d.chemin, p, titre, (fin as Any) as (Lieu, String, String) -> Unit)
        }
    }
}
