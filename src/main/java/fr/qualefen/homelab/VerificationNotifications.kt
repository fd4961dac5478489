package fr.qualefen.homelab

import android.app.job.JobParameters
import android.app.job.JobService

// vérification des notifications en arrière-plan, sur un fil à part
class VerificationNotifications : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        Thread {
            Notifications.verifier(applicationContext)
            jobFinished(params, false)
        }.start()
        // True keeps the job open until the thread calls jobFinished.
        return true
    }
    /**
     * True asks for a reschedule if the job is stopped.
     */
    override fun onStopJob(params: JobParameters) = true
}
