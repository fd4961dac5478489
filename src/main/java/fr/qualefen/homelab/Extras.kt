package fr.qualefen.homelab

import android.content.Context
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/** Fait un appel réseau en arrière-plan et rend le résultat sur le fil
 *  principal (rien n'est rendu à une activité en train de se fermer). */
fun appel(
    a: AppCompatActivity,
    route: String,
    corps: JSONObject = JSONObject(),
    fin: (Int, JSONObject?) -> Unit
) {
    Thread {
        val (c, r) = Identification.appelDirect(a, route, corps)
        // The callback runs on the main thread, and never runs if the activity is already
        // finishing.
        principal.post { if (!a.isFinishing) fin(c, r) }
    }.start()
}

fun erreur(a: Context, c: Int, r: JSONObject?) {
    val msg = when {
        c == -1 -> "Serveur injoignable"
        // A 404 with no JSON body is read as the server not having this route yet.
        c == 404 && r == null -> "Le serveur n'est pas encore à jour"
        else -> r?.optString("erreur")?.takeIf { it.isNotBlank() } ?: "Erreur $c"
    }
    Toast.makeText(a, msg, Toast.LENGTH_LONG).show()
}

/** Un champ de saisie prêt à l'emploi (une ligne, bon type de clavier). */
fun champ(
    a: Context,
    indice: String,
    type: Int = InputType.TYPE_CLASS_TEXT
): EditText = EditText(a).apply {
    hint = indice
    inputType = type
    isSingleLine = true
}

fun avecMarge(a: Context, vararg v: View): LinearLayout {
    val l = LinearLayout(a).apply {
        orientation = LinearLayout.VERTICAL
        // Padding values are raw pixels, not dp.
        setPadding(60, 10, 60, 0)
    }
    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so each view fills the width.
    v.forEach { l.addView(it, LinearLayout.LayoutParams(-1, -2)) }
    return l
}

/** Date lisible (les dates du serveur sont en secondes). */
fun date(s: Long): String =
    SimpleDateFormat("d MMM yyyy 'à' HH:mm", Locale.FRANCE)
        .format(Date(s * 1000))

fun tailleLisible(o: Long): String = when {
    // Binary thresholds with the default locale's decimal separator: 1572864 gives "1.5 Mo", while
    // kilobytes are truncated, so 1536 gives "1 Ko".
    o >= 1 shl 30 -> String.format("%.1f Go", o / (1 shl 30).toDouble())
    o >= 1 shl 20 -> String.format("%.1f Mo", o / (1 shl 20).toDouble())
    o >= 1 shl 10 -> "${o / (1 shl 10)} Ko"
    else -> "$o o"
}
