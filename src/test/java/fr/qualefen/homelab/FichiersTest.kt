/*
 * Exercises the file screens reached from MainActivity's home tiles; each test signs in an account
 * on the replacement server and builds the activity. Tiles are found by content description, and
 * the helpers act on the latest AlertDialog. Texts are gathered from its views and from its list
 * adapter, and a click goes to the nearest clickable ancestor of a matching text. Banc.attendre
 * follows each action so that asynchronous reloads settle. The tests cover device storage after an
 * access grant, a folder tree from a document picker, WebDAV servers, the cloud space with its
 * quota, share links and trash, and how the account's offer options hide sections.
 */
package fr.qualefen.homelab

import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Les fichiers (issue 5) : chaque travail d'EcranFichiers, depuis l'écran d'accueil. */
@RunWith(RobolectricTestRunner::class)
class FichiersTest {
    /**
     * All three fields are set by demarrer and can only be read after it has run; calling demarrer
     * again replaces all of them.
     */
    private lateinit var a: MainActivity
    /**
     * The account's storage directory on the replacement server, used to place and check files
     * directly on disk.
     */
    private lateinit var espace: File
    private lateinit var compte: ServeurHubMedia.Compte

    /** Connecte un compte (options de l'offre au choix) et ouvre l'accueil. */
    private fun demarrer(email: String, options: List<String>? = null) {
        compte = Banc.serveur.compte(email, "secret")
        // With null the account keeps its default options; a list, even an empty one, replaces
        // them before sign-in.
        options?.let { compte.options.clear(); compte.options += it }
        Banc.connecter(org.robolectric.RuntimeEnvironment.getApplication(), email)
        espace = Banc.serveur.espaceDe(compte)
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * The cast fails if the latest dialog is not an AlertDialog.
     */
    private fun dlg() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun vues(v: View): List<View> = listOf(v) +
        ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { vues(g.getChildAt(it)) } } ?: emptyList())
    private fun tout() = vues(dlg().window!!.decorView)
    /**
     * List rows are read from the adapter as well as from the text views, so a dialog's choice
     * items count as texts.
     */
    private fun textes() = tout().filterIsInstance<TextView>().map { it.text.toString() } +
        (dlg().listView?.adapter?.let { l -> (0 until l.count).map { "${l.getItem(it)}" } } ?: emptyList())
    /**
     * An IllegalStateException from the wait becomes an AssertionError that quotes the texts
     * present, so a failure shows what the dialog held.
     */
    private fun voir(t: String) = try { Banc.attendre { textes().any { it.contains(t) } } }
        catch (e: IllegalStateException) { throw AssertionError("« $t » absent de ${textes()}") }
    /**
     * Matches a substring of the latest toast; with no toast the safe call gives null and the
     * condition stays false.
     */
    private fun toast(t: String) = try { Banc.attendre { ShadowToast.getTextOfLatestToast()?.contains(t) == true } }
        catch (e: IllegalStateException) { throw AssertionError("toast : " + ShadowToast.getTextOfLatestToast()) }
    private fun cliquer(t: String, long: Boolean = false) {
        // Walks up from each matching text view to the first clickable view among itself and its
        // ancestors; firstNotNullOf throws when no match has one.
        val v = tout().filterIsInstance<TextView>().filter { it.text.toString().contains(t) }
            .firstNotNullOf { generateSequence<View>(it) { v -> v.parent as? View }.firstOrNull { v -> v.isClickable } }
        if (long) v.performLongClick() else v.performClick()
        Banc.attendre { true }
    }
    private fun choisir(t: String) {
        val l = dlg().listView
        // Uses the first adapter item whose text contains t; first throws when none does.
        val i = (0 until l.adapter.count).first { "${l.adapter.getItem(it)}".contains(t) }
        // Both the position and the id passed are the row index.
        l.performItemClick(l, i, i.toLong()); Banc.attendre { true }
    }
    private fun bouton(b: Int) { dlg().getButton(b).performClick(); Banc.attendre { true } }
    /**
     * Fills the dialog's EditTexts in tree order; zip stops at the shorter side, so fields past
     * the given strings keep their text.
     */
    private fun saisir(vararg t: String) =
        tout().filterIsInstance<EditText>().zip(t).forEach { (e, s) -> e.setText(s) }
    /** L'intention partagée par le prochain sélecteur d'applis lancé. */
    private fun partage(): Intent {
        var i: Intent? = null
        // Each read of nextStartedActivity removes that intent from the queue, so intents started
        // before the chooser are skipped.
        Banc.attendre { i = shadowOf(a).nextStartedActivity; i?.action == Intent.ACTION_CHOOSER }
        // Returns the intent wrapped in the chooser's EXTRA_INTENT.
        return i!!.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }
    private fun tuile(nom: String) {
        // Looks up the tile on the activity's own window, not in a dialog.
        vues(a.window.decorView).first { it.contentDescription == nom }.performClick(); Banc.attendre { true }
    }

    @Test fun stockageDeLAppareil() {
        demarrer("stockage@hubmedia.test")
        ShadowEnvironment.addExternalDir("stockage")   // Robolectric n'a sinon aucun volume externe
        val r = Environment.getExternalStorageDirectory()
        // Sets the all-files-access app-op for this app's uid, so the test can switch the
        // permission between steps.
        fun acces(mode: Int) = shadowOf(a.getSystemService(AppOpsManager::class.java))
            .setMode("android:manage_external_storage", a.applicationInfo.uid, a.packageName, mode)
        // Starting with the op ignored makes the screen offer the access request. Granting the op
        // and then delivering RESULT_OK for the started activity makes the storage entry usable.
        acces(AppOpsManager.MODE_IGNORED)
        tuile("Mes fichiers"); cliquer("Autoriser l'accès aux fichiers")
        acces(AppOpsManager.MODE_ALLOWED)
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        File(r, "Zdossier").mkdirs(); File(r, "a.txt").writeText("a"); File(r, "b.txt").writeText("bb")
        cliquer("Stockage de l'appareil"); voir("b.txt")
        // Keeps rows naming the test entries and takes the last space-separated word, which drops
        // icons and prefixes.
        fun ordre() = textes().filter { it.contains("Zdossier") || it.contains(".txt") }.map { it.substringAfterLast(' ') }
        // The default order puts the folder first, then the files by name.
        assertEquals(listOf("Zdossier", "a.txt", "b.txt"), ordre())
        // The filter keeps only names containing b.t; a query with no match shows an empty-result
        // message, then the field is cleared.
        saisir("b.t"); assertEquals(listOf("b.txt"), ordre())
        saisir("zz"); voir("Aucun résultat"); saisir("")
        // The sort button moves from name to date to size. By size the folder still leads, and
        // b.txt (2 bytes) comes before a.txt (1 byte).
        cliquer("⇅ Nom"); cliquer("⇅ Date"); voir("⇅ Taille")
        assertEquals(listOf("Zdossier", "b.txt", "a.txt"), ordre())
        // Tout selects all three entries, as the action count shows, and the cross button leaves
        // selection mode.
        cliquer("☑ Sélection"); cliquer("Tout"); voir("✔ Actions (3)"); cliquer("✖")
        assertFalse(textes().any { it.startsWith("✔ Actions") })
        // The new folder is created on the storage root, as the disk check confirms.
        cliquer("＋ Dossier"); saisir("Neuf"); bouton(AlertDialog.BUTTON_POSITIVE); voir("📁  Neuf")
        assertTrue(File(r, "Neuf").isDirectory)
        // After renaming, the row label shows the new name, and the next step acts on it.
        cliquer("a.txt"); choisir("Renommer"); saisir("c.txt"); bouton(AlertDialog.BUTTON_POSITIVE); voir("  c.txt")
        cliquer("c.txt"); choisir("Supprimer"); bouton(AlertDialog.BUTTON_POSITIVE)
        // Deletion is checked on disk, because the list refresh is asynchronous.
        Banc.attendre { !File(r, "c.txt").exists() }
        // Copie vers un sous-dossier créé en chemin, puis retour au parent.
        voir("b.txt"); cliquer("b.txt"); choisir("Copier vers"); choisir("Stockage de l'appareil")
        // The target picker browses into Zdossier and creates Sous there. The positive button then
        // confirms the current folder, which is shown as a breadcrumb path in the toast.
        voir("📁  Zdossier"); cliquer("📁  Zdossier"); voir("⬅ Parent"); cliquer("Nouveau dossier ici"); saisir("Sous")
        bouton(AlertDialog.BUTTON_POSITIVE); voir("› Sous"); bouton(AlertDialog.BUTTON_POSITIVE)
        toast("1 fichier(s) copié(s) vers Stockage de l'appareil › Zdossier › Sous")
        // The copy keeps the 2-byte content.
        assertEquals("bb", File(r, "Zdossier/Sous/b.txt").readText())
        // Déplacement vers Mon espace.
        voir("b.txt"); cliquer("b.txt"); choisir("Déplacer vers"); choisir("Mon espace")
        // Moving to the cloud space creates the file in espace and removes the source.
        bouton(AlertDialog.BUTTON_POSITIVE); toast("déplacé(s)")
        assertTrue(File(espace, "b.txt").isFile); assertFalse(File(r, "b.txt").exists())
        // Partage par le FileProvider.
        voir("Zdossier"); cliquer("Zdossier"); voir("Sous"); cliquer("Sous"); voir("b.txt"); cliquer("b.txt")
        choisir("Partager")
        // Sharing a device file passes a content URI whose authority is the package name followed
        // by .fichiers.
        assertEquals("${a.packageName}.fichiers", partage().getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!.authority)
    }

    @Test fun dossiersDuTelephone() {
        demarrer("telephone@hubmedia.test")
        val d = File(a.cacheDir, "Photos").apply { mkdirs() }
        File(d, "Sauvegarde").mkdirs(); File(d, "photo.jpg").writeText("jpeg")
        // The directory is handed to FournisseurDocuments, and the returned URI becomes the result
        // of the folder picker below.
        val arbre = FournisseurDocuments.installer(d)
        // Registers an activity for ACTION_OPEN_DOCUMENT_TREE, so the screen finds a picker to
        // launch.
        shadowOf(a.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "documentsui"; name = "Choix" } })
        tuile("Mes fichiers"); cliquer("Ajouter un dossier du téléphone")
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(arbre))
        voir("📁  Photos"); cliquer("📁  Photos"); voir("photo.jpg")
        // The copy target is a subfolder of the same added tree, reached through the picker.
        cliquer("photo.jpg"); choisir("Copier vers"); choisir("Photos"); voir("📁  Sauvegarde"); cliquer("📁  Sauvegarde")
        bouton(AlertDialog.BUTTON_POSITIVE); toast("1 fichier(s) copié(s)")
        assertEquals("jpeg", File(d, "Sauvegarde/photo.jpg").readText())
        // A long press on the added folder, confirmed with the positive button, removes it from
        // the list.
        tuile("Mes fichiers"); cliquer("📁  Photos", long = true); bouton(AlertDialog.BUTTON_POSITIVE)
        assertFalse(textes().any { it.contains("📁  Photos") })
    }

    @Test fun mesServeurs() {
        demarrer("serveurs@hubmedia.test")
        File(espace, "doc.txt").writeText("texte")
        // The space's own email and token serve as the WebDAV login for the replacement server.
        val (email, jeton) = Identification.identifiantsEspace(a)
        tuile("Mon cloud"); cliquer("Ajouter un serveur")
        // Saving with empty fields puts an error on the second field, the address.
        bouton(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Adresse obligatoire", tout().filterIsInstance<EditText>()[1].error)
        // The four fields are filled in tree order: name, address, login and token.
        saisir("NAS", Banc.serveur.adresse, email, jeton)
        // The neutral button tests the connection; the count of 1 matches the single file in
        // espace.
        bouton(AlertDialog.BUTTON_NEUTRAL); toast("✅ Connexion réussie (1 éléments)")
        // After saving, the list shows an entry labelled with the WEBDAV protocol.
        bouton(AlertDialog.BUTTON_POSITIVE); voir("WEBDAV · ")
        cliquer("WEBDAV · "); voir("doc.txt"); cliquer("doc.txt"); choisir("Garder hors ligne")
        toast("1 fichier(s) copié(s) vers Hors ligne")
        // Par le tuyau, l'erreur du producteur (le GET) est celle qu'on montre.
        voir("doc.txt"); File(espace, "doc.txt").delete(); cliquer("doc.txt"); choisir("Garder hors ligne")
        toast("❌ Introuvable (le serveur est-il à jour ?)")
        tuile("Mon cloud"); cliquer("WEBDAV · ", long = true); choisir("Modifier")
        saisir("NAS 2"); bouton(AlertDialog.BUTTON_POSITIVE)
        // Editing keeps a single saved connection rather than adding a second one.
        assertEquals(1, Distant.connexions(a).size)
        cliquer("WEBDAV · ", long = true); choisir("Supprimer")
        assertTrue(Distant.connexions(a).isEmpty())
    }

    @Test fun monEspace() {
        demarrer("espace@hubmedia.test")
        File(espace, "Films").mkdirs(); File(espace, "Films/f.mp4").writeText("film")
        val tel = File(a.cacheDir, "tel").apply { mkdirs() }; File(tel, "envoi.txt").writeText("envoi")
        FournisseurDocuments.installer(tel)
        // Document URI under the provider's root for the file to upload.
        val doc = android.provider.DocumentsContract.buildDocumentUri(FournisseurDocuments.AUTORITE, "racine/envoi.txt")
        // 4 bytes used is the length of the film file written above.
        tuile("Mon cloud"); voir("4 o utilisés sur 5.0 Go (0 %)")
        // Espace plein : l'envoi reste en attente, puis « Envois relancés » le fait partir.
        compte.donnees["quota"] = 6L
        // With a 6-byte quota and 4 bytes used, the 5-byte upload cannot fit, so it stays queued.
        cliquer("☁️  Mon espace"); voir("Films"); cliquer("⬆ Envoyer ici")
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(doc))
        Thread.sleep(1500)   // le temps que l'envoi soit refusé (507)
        tuile("Mon cloud"); voir("⬆  Envois en cours (1)")
        // With the quota removed, the retried upload succeeds; EnvoiFond.enAttente reaching 0
        // marks the queue as drained.
        compte.donnees.remove("quota")
        cliquer("Envois en cours"); toast("Envois relancés")
        Banc.attendre { EnvoiFond.enAttente(a) == 0 }
        assertEquals("envoi", File(espace, "envoi.txt").readText())
        // La liste encore ouverte se recharge : hors ligne, puis partage par lien.
        voir("envoi.txt"); cliquer("envoi.txt"); choisir("Garder hors ligne")
        toast("vers Hors ligne"); tuile("Mon cloud"); voir("📥  Hors ligne")
        cliquer("☁️  Mon espace"); voir("envoi.txt"); cliquer("envoi.txt"); choisir("Partager par lien")
        bouton(AlertDialog.BUTTON_POSITIVE)
        // The shared text ends with the link after a colon and a space; fetching it over HTTP
        // returns the file content.
        val lien = partage().getStringExtra(Intent.EXTRA_TEXT)!!.substringAfter(": ")
        assertEquals("envoi", java.net.URL(lien).readText())
        // The count of 1 matches the single fetch made by readText above.
        tuile("Mon cloud"); cliquer("Mes liens de partage"); voir("1 téléchargement(s)"); choisir("envoi.txt")
        // Resending shares exactly the same link text.
        choisir("Renvoyer"); assertEquals(lien, partage().getStringExtra(Intent.EXTRA_TEXT))
        tuile("Mon cloud"); cliquer("Mes liens de partage"); voir("envoi.txt"); choisir("envoi.txt")
        choisir("Supprimer le lien"); toast("Lien supprimé")
    }

    @Test fun detailsEtCorbeille() {
        demarrer("corbeille@hubmedia.test")
        File(espace, "Docs").mkdirs(); File(espace, "Docs/a.txt").writeText("a".repeat(900))
        File(espace, "b.txt").writeText("b".repeat(100))
        // A 1000-byte quota with 1000 bytes used (900 plus 100) brings up the nearly-full notice.
        compte.donnees["quota"] = 1000L
        // Opens the cloud space from the tile, clicks each path segment in turn, then deletes the
        // last one after confirmation.
        fun supprimer(vararg chemin: String) {
            tuile("Mon cloud"); cliquer("☁️  Mon espace")
            chemin.forEach { voir(it); cliquer(it) }; choisir("Supprimer")
            val confirmation = dlg(); bouton(AlertDialog.BUTTON_POSITIVE)
            Banc.attendre { dlg() !== confirmation }   // la liste rechargée
        }
        fun corbeille() { tuile("Mon cloud"); cliquer("🗑  Corbeille") }
        // The details count two files across folders, the one in Docs included.
        tuile("Mon cloud"); cliquer("Espace utilisé"); voir("2 fichier(s)")
        assertTrue(textes().any { it.startsWith("Docs") } && textes().any { it.contains("presque plein") })
        supprimer("b.txt")
        // The trashed file's 100 bytes are reported on their own line.
        tuile("Mon cloud"); cliquer("Espace utilisé"); voir("Corbeille : 100 o")
        // Restoring puts the file back at its place in espace.
        corbeille(); voir("b.txt"); choisir("b.txt"); choisir("Restaurer")
        toast("Restauré : b.txt"); assertTrue(File(espace, "b.txt").isFile)
        supprimer("b.txt")
        // Permanent deletion of the only entry leaves the trash empty.
        corbeille(); voir("b.txt"); choisir("b.txt"); choisir("Supprimer définitivement")
        voir("La corbeille est vide")
        supprimer("Docs", "a.txt")
        // A file from a subfolder is listed in the trash under its relative path; the neutral
        // button asks to empty the trash, and the positive one confirms.
        corbeille(); voir("Docs/a.txt"); bouton(AlertDialog.BUTTON_NEUTRAL)
        bouton(AlertDialog.BUTTON_POSITIVE); toast("Corbeille vidée")
        // The account's trash directory on the server is empty on disk afterwards.
        assertTrue(File(Banc.serveur.dossier, "corbeille/${compte.email}").list()!!.isEmpty())
    }

    @Test fun offreRespectee() {
        // An empty options list leaves no file features and shows a locked message instead.
        demarrer("sansoffre@hubmedia.test", emptyList())
        tuile("Mes fichiers"); voir("🔒  Les fichiers ne sont pas inclus dans ton offre.")
        // demarrer runs again, so a new account and a new activity replace the previous ones. With
        // only the servers option, the server section shows while device storage, the cloud space
        // and the lock are absent.
        demarrer("serveursseuls@hubmedia.test", listOf("serveurs_fichiers"))
        tuile("Mes fichiers"); voir("Mes serveurs")
        assertFalse(textes().any { it.contains("Stockage") || it.contains("Mon espace") || it.contains("🔒") })
    }
}
