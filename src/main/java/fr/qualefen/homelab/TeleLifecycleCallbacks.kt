/*
 * Keeps Tele.courante on the resumed activity and Tele.visibles as the number of started
 * activities. Listening starts on the first start and Tele.ecoute turns false when the last
 * activity stops.
 */
package fr.qualefen.homelab

import android.app.Activity
import android.app.Application
import android.os.Bundle

// suit l'activité au premier plan et le nombre d'activités visibles
class TeleLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityResumed(activity: Activity) { Tele.courante = activity }
    /**
     * The identity check stops a late pause of the previous activity from clearing the one just
     * resumed.
     */
    override fun onActivityPaused(activity: Activity) { if (Tele.courante === activity) Tele.courante = null }
    override fun onActivityStarted(activity: Activity) {
        // Post-increment compares the old value, so only the 0 to 1 step starts listening.
        if (Tele.visibles++ == 0) Tele.demarrerEcoute(activity.applicationContext)
    }
    override fun onActivityStopped(activity: Activity) {
        // The counter never goes below zero, even on an unmatched stop.
        Tele.visibles = (Tele.visibles - 1).coerceAtLeast(0)
        if (Tele.visibles == 0) Tele.ecoute = false
    }
    override fun onActivityCreated(a: Activity, b: Bundle?) {}
    override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
    override fun onActivityDestroyed(a: Activity) {}
}
