/*
 * Tests the rules that file sources rely on, working in a temporary folder. These cover
 * SourceLocale and SourceTelephone naming and folder creation, and EcranFichiers.fichierDans
 * confinement, which is reached by reflection because the method is private. They also cover the
 * Http source's path encoding against a JDK HTTP server, and the messages WebDav gives for each
 * refusal from the Banc test server.
 */
package fr.qualefen.homelab

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.file.Files

/** Les règles sur lesquelles reposent les fichiers : noms, dossiers, confinement, erreurs WebDAV. */
@RunWith(RobolectricTestRunner::class)
class SourcesTest {
    /**
     * JUnit 4 creates a fresh instance per test method, so each test gets its own empty temporary
     * folder.
     */
    private val dossier = Files.createTempDirectory("sources").toFile()

    @Test fun sourceLocaleNEcraseJamais() {
        File(dossier, "a.txt").writeText("1"); File(dossier, "a (2).txt").writeText("2")
        SourceLocale(dossier).envoyer("a.txt", "3".byteInputStream(), 1) {}
        // With a.txt and a (2).txt already present, the upload lands in the next free name, a
        // (3).txt, and the existing contents 1 and 2 stay untouched.
        assertEquals(listOf("1", "2", "3"), listOf("a.txt", "a (2).txt", "a (3).txt").map { File(dossier, it).readText() })
    }

    @Test fun creerDossierDansToleReUnDossierExistant() {
        val locale = SourceLocale(dossier)
        // The second call with the same name must return the existing folder rather than fail or
        // create a renamed copy.
        assertEquals("D", locale.creerDossierDans("", "D")); assertEquals("D", locale.creerDossierDans("", "D"))
        // FournisseurDocuments.installer exposes the temporary folder as a document provider, so
        // SourceTelephone works with document ids. A repeated creation must return the same id,
        // and the folder ends up with exactly D and E.
        val tel = SourceTelephone(RuntimeEnvironment.getApplication(), FournisseurDocuments.installer(dossier))
        val id = tel.creerDossierDans("", "E")
        assertEquals(id, tel.creerDossierDans("", "E"))
        assertEquals(listOf("D", "E"), dossier.list()!!.sorted())
    }

    @Test fun fichierDansRefuseDeSortirDuDossier() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val m = EcranFichiers::class.java.getDeclaredMethod("fichierDans", File::class.java, String::class.java)
            .apply { isAccessible = true }
        val ecran = EcranFichiers(a)
        // Both a parent traversal and a nested path give null; only a plain name resolves to a
        // file directly inside the folder.
        assertNull(m.invoke(ecran, dossier, "../x")); assertNull(m.invoke(ecran, dossier, "a/b"))
        assertEquals(File(dossier, "x"), m.invoke(ecran, dossier, "x"))
    }

    @Test fun httpDemandeLeDossierEncode() {
        var vu: String? = null
        // Port 0 lets the system pick a free port. The handler records the raw, still-encoded path
        // and answers 404 with no body.
        val srv = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0)
        srv.createContext("/") { vu = it.requestURI.rawPath; it.sendResponseHeaders(404, -1); it.close() }
        srv.start()
        try {
            // The 404 makes lister fail and runCatching swallows it, because only the requested
            // path matters. The space must arrive as %20 and é percent-encoded as UTF-8, with a
            // trailing slash for a folder.
            runCatching { Http(Connexion("h", "h", "http", "http://127.0.0.1:${srv.address.port}/", "", "")).lister("Films été") }
            assertEquals("/Films%20%C3%A9t%C3%A9/", vu)
        } finally { srv.stop(0) }
    }

    @Test fun webDavDonneLeMessageDeChaqueRefus() {
        val ctx = RuntimeEnvironment.getApplication()
        Banc.connecter(ctx, "webdav@hubmedia.test")
        val (email, jeton) = Identification.identifiantsEspace(ctx)
        // Returns the ErreurDistante message, or null when the call succeeds.
        fun erreur(utilisateur: String, mdp: String, f: (WebDav) -> Unit) = try {
            f(WebDav(Connexion("w", "w", "webdav", Banc.serveur.adresse, utilisateur, mdp))); null
        } catch (e: ErreurDistante) { e.message }
        assertEquals("Identifiant ou mot de passe refusé", erreur(email, "faux") { it.lister("") })
        assertEquals("Accès refusé", erreur("autre@hubmedia.test", jeton) { it.lister("") })
        assertEquals("Introuvable (le serveur est-il à jour ?)",
            erreur(email, jeton) { it.telecharger("absent.txt", java.io.ByteArrayOutputStream()) {} })
        // A quota of 3 on the account is smaller than the 4-byte upload, so the server refuses
        // with the full-space message.
        Banc.serveur.compte(email, "").donnees["quota"] = 3L
        assertEquals("Espace plein (limite atteinte)",
            erreur(email, jeton) { it.envoyer("gros.txt", "1234".byteInputStream(), 4) {} })
    }
}
