package fr.qualefen.homelab

import android.app.Application

/** L'application : installe ce qui suit toutes les activités, l'habillage et les vérifications. */
class HubMedia : Application() {
    override fun onCreate() {
        super.onCreate()
        Tele.installer(this)
        VerrouPartout.installer(this)
        Habillage.appliquer(this)
        Notifications.planifier(this)
        // Les alarmes ne survivent pas au redémarrage : les rappels du guide sont reposés.
        Guide.reprogrammer(this)
    }
}
