package fr.qualefen.homelab

import android.content.Context
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Ce que les tests partagent : le serveur de remplacement, et l'attente des fils de l'application. */
object Banc {
    /** Mot de passe par défaut ; c'est aussi celui du compte administrateur, partagé par tous les tests. */
    const val MDP = "secret"

    val serveur: ServeurHubMedia by lazy { ServeurHubMedia().demarrer().also { it.compte(it.emailAdmin, MDP) } }

    /** Pointe l'application sur le serveur de remplacement (préférence « serveur » du compte). */
    fun pointer(ctx: Context) {
        ctx.getSharedPreferences("compte", Context.MODE_PRIVATE).edit().putString("serveur", serveur.api).commit()
    }

    /** Connecte l'application à un compte du serveur de remplacement (créé au premier usage). */
    fun connecter(ctx: Context, email: String = "test@hubmedia.test", mdp: String = MDP) {
        pointer(ctx)
        // L'administrateur garde le mot de passe du banc, quel que soit celui que donne le test.
        val (code, _) = Identification.connecter(ctx, email, if (email == serveur.emailAdmin) MDP else mdp)
        check(code == 200) { "connexion refusée : $code" }
    }

    /** Ouvre l'accueil, pointé sur le serveur de remplacement, sans l'assistant du premier lancement. */
    fun accueil(ctx: Context): MainActivity {
        pointer(ctx)
        ctx.getSharedPreferences("affichage", Context.MODE_PRIVATE).edit().putBoolean("assistant_fait", true).commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Fait tourner le fil principal jusqu'à ce que `condition` soit vraie (10 s au plus). */
    fun attendre(condition: () -> Boolean) {
        val fin = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < fin) { "délai dépassé" }
            Thread.sleep(20)
        }
    }
}
