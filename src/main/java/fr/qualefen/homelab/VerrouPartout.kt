package fr.qualefen.homelab

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/** Verrou GLOBAL de l'app : si l'app revient au premier plan
 *  après plus de « temps avant verrouillage » passé masquée, un voile
 *  + déverrouillage est posé sur TOUTES les activités (sauf
 *  MainActivity, qui gère son propre verrou). */
object VerrouPartout {

    // Pendant une auth biométrique système, les allers-retours
    // d'activité sont ignorés (évite une boucle de déverrouillage).
    @Volatile var enCours = false
    private var installe = false
    private var visibles = 0
    private var sortie = 0L
    var requis = false
        private set

    // Biométrie OU code du téléphone (schéma/PIN/mdp).
    private const val AUTH = BiometricManager.Authenticators.BIOMETRIC_STRONG or
        BiometricManager.Authenticators.BIOMETRIC_WEAK or
        BiometricManager.Authenticators.DEVICE_CREDENTIAL

    /**
     * The delay is in milliseconds, 60 s by default.
     */
    private fun delai(ctx: Context) =
        ctx.getSharedPreferences("affichage", Activity.MODE_PRIVATE).getLong("verrou_delai", 60_000L)

    // Verrou global actif seulement si l'utilisateur est identifié ET
    // que le verrou est activé.
    private fun actif(ctx: Context) = Identification.estIdentifie(ctx) && Identification.verrouActif(ctx)

    fun installer(app: Application) {
        // Registering twice would count each start and stop twice.
        if (installe) return
        installe = true
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(a: Activity) {
                // Only the first start after every activity stopped counts as a return, and only
                // if a stop time was recorded. With the default 60_000 ms delay, 90 s hidden sets
                // requis but 30 s does not.
                if (visibles++ == 0 && sortie > 0 && !enCours) {
                    if (actif(a) && SystemClock.elapsedRealtime() - sortie >= delai(a)) requis = true
                    // Cleared so that a later start can't reuse an old exit time.
                    sortie = 0
                }
            }
            override fun onActivityStopped(a: Activity) {
                // Clamped so a stop with no counted start can't push the counter below zero and
                // hide the next return.
                visibles = (visibles - 1).coerceAtLeast(0)
                // A rotation stops and restarts the activity, and the system auth prompt can hide
                // it. Neither counts as leaving the app, so no exit time is recorded for them.
                if (visibles == 0 && !enCours && !a.isChangingConfigurations) {
                    sortie = SystemClock.elapsedRealtime()
                }
            }
            override fun onActivityResumed(a: Activity) {
                // MainActivity gère déjà son propre verrou : on ne pose
                // le voile global que sur les autres.
                if (requis && a !is MainActivity && a is FragmentActivity) verrouiller(a)
            }
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
    }

    /** Lève le besoin de verrouillage global. */
    fun deverrouille() { requis = false }

    /** Pose le voile de verrouillage global sur [a]. */
    private fun verrouiller(a: FragmentActivity) {
        val racine = a.window.decorView as? ViewGroup ?: return
        // Each resume would otherwise stack another veil on the same window.
        if (racine.findViewWithTag<View>("verrou_partout") != null) return
        val d = a.resources.displayMetrics.density
        val pal = Habillage.palette(a)
        val voile = FrameLayout(a).apply {
            tag = "verrou_partout"
            setBackgroundColor(pal.fond)
            // Clickable and focusable so touches and keys don't reach the screen underneath.
            isClickable = true; isFocusable = true
        }
        val centre = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER }
        centre.addView(TextView(a).apply {
            text = "🔒"; textSize = 54f; gravity = Gravity.CENTER
        })
        centre.addView(TextView(a).apply {
            text = "HubMédia est verrouillée"; textSize = 20f; setTextColor(pal.texte)
            gravity = Gravity.CENTER; setPadding(0, (12 * d).toInt(), 0, (20 * d).toInt())
        })
        centre.addView(TextView(a).apply {
            text = "Déverrouiller"; textSize = 17f; setTextColor(pal.surAccent)
            gravity = Gravity.CENTER; isFocusable = true
            setPadding((28 * d).toInt(), (12 * d).toInt(), (28 * d).toInt(), (12 * d).toInt())
            background = GradientDrawable().apply { cornerRadius = 24f * d; setColor(pal.accent) }
            setOnClickListener { demander(a) }
        })
        voile.addView(centre, FrameLayout.LayoutParams(-1, -1))
        racine.addView(voile, ViewGroup.LayoutParams(-1, -1))
        // demande de déverrouillage dès l'affichage
        voile.post { demander(a) }
    }

    /** Lève le voile et le besoin sur [a]. */
    internal fun lever(a: Activity) {
        // requis stays true until cleared, so every other activity that resumes gets veiled too.
        requis = false
        val racine = a.window.decorView as? ViewGroup
        racine?.findViewWithTag<View>("verrou_partout")?.let { racine.removeView(it) }
    }

    private fun demander(a: FragmentActivity) {
        // Stops a second prompt, for example from tapping the button while one is already showing.
        if (enCours) return  // une auth déjà lancée
        val dispo = BiometricManager.from(a).canAuthenticate(AUTH) == BiometricManager.BIOMETRIC_SUCCESS
        // The PIN path leaves enCours false because it opens no system screen.
        if (!dispo) { demanderPin(a); return }   // rien de disponible → notre code (ne boucle pas)
        // Set before authenticate so the stop and start caused by the system prompt are ignored by
        // the callbacks above.
        enCours = true
        val prompt = BiometricPrompt(a, ContextCompat.getMainExecutor(a),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(r: BiometricPrompt.AuthenticationResult) {
                    enCours = false; lever(a)
                }
                override fun onAuthenticationError(code: Int, msg: CharSequence) {
                    // annulé / échec : le voile reste, l'utilisateur retente
                    // via le bouton Déverrouiller.
                    enCours = false
                }
            })
        prompt.authenticate(BiometricPrompt.PromptInfo.Builder()
            .setTitle("Déverrouiller HubMédia")
            .setSubtitle("Empreinte, visage, schéma ou code du téléphone")
            .setAllowedAuthenticators(AUTH)
            .build())
    }

    // Notre code PIN propre, quand ni biométrie ni code du téléphone ne
    // sont disponibles. Sans PIN défini non plus, impossible de
    // déverrouiller ici (indication à l'utilisateur).
    private fun demanderPin(a: FragmentActivity) {
        if (!Identification.pinDefini(a)) {
            android.widget.Toast.makeText(a,
                "Aucun verrouillage disponible : reviens à l'accueil et utilise ton mot de passe",
                android.widget.Toast.LENGTH_LONG).show()
            return
        }
        val champ = android.widget.EditText(a).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
            hint = "Code PIN"; gravity = Gravity.CENTER; textSize = 22f
        }
        val d = Dialogue(a)
            .setTitle("Code PIN de l'application")
            .setView(LinearLayout(a).apply {
                setPadding(60, 20, 60, 0); addView(champ, LinearLayout.LayoutParams(-1, -2))
            })
            .setPositiveButton("Valider", null).setNegativeButton("Annuler", null).create()
        d.setOnShowListener {
            // The click listener is replaced once the dialog is shown, so a wrong PIN keeps the
            // dialog open instead of closing it.
            d.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
                if (Identification.verifierPin(a, champ.text.toString())) { d.dismiss(); lever(a) }
                else { champ.error = "Code incorrect"; champ.setText("") }
            }
        }
        d.show()
    }
}
