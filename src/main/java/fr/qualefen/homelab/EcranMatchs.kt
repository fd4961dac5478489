package fr.qualefen.homelab

import android.graphics.Color
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * La salle des matchs : le programme du serveur (gardé par [Foot], montré tel quel quand le serveur
 * est injoignable), les matchs des équipes suivies d'abord ; un match touché pose ou retire son
 * rappel et suit ou quitte ses équipes.
 */
class EcranMatchs(private val a: MainActivity) {

    private var dlg: AlertDialog? = null

    fun afficher() = appel(a, "plus/foot") { c, r ->
        val ancien = if (c == -1) Foot.dernier(a) else null
        when {
            c == 200 && r != null -> { Foot.memoriser(a, r.toString()); montrer(r, false) }
            ancien != null -> montrer(ancien, true)
            else -> erreur(a, c, r)
        }
    }

    private fun equipes(m: JSONObject) = m.optJSONArray("equipes")?.let { e -> (0 until e.length()).map { e.optString(it) } } ?: emptyList()

    private fun titre(m: JSONObject) = equipes(m).takeIf { it.size == 2 }?.joinToString(" – ") ?: m.optString("nom")

    private fun montrer(prog: JSONObject, ancien: Boolean) {
        val suivies = Foot.equipes(a)
        val l = prog.optJSONArray("matchs")
        val matchs = (0 until (l?.length() ?: 0)).map { l!!.getJSONObject(it) }
            .sortedWith(compareBy({ equipes(it).none(suivies::contains) }, { Foot.debut(it.optString("debut")) }))
        val heure = SimpleDateFormat("EEEE d MMMM 'à' HH:mm", Locale.FRANCE)
        val box = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(a.dp(20), a.dp(6), a.dp(20), 0) }
        if (ancien) box.addView(TextView(a).apply { text = "Serveur injoignable : voici le dernier programme reçu."; setTextColor(Color.GRAY) })
        if (matchs.isEmpty()) box.addView(TextView(a).apply { text = "Aucun match au programme." })
        for (m in matchs) box.addView(TextView(a).apply {
            val chaines = m.optJSONArray("chaines")?.let { c -> (0 until c.length()).joinToString(", ") { c.optString(it) } }
            text = (if (equipes(m).any(suivies::contains)) "⭐ " else "") + (if (Foot.aUnRappel(a, m)) "🔔 " else "") + titre(m) +
                "\n" + listOf(m.optString("competition"), chaines ?: "").filter { it.isNotBlank() }.joinToString(" · ") +
                "\n" + heure.format(Date(Foot.debut(m.optString("debut"))))
            textSize = 16f; setPadding(0, a.dp(10), 0, a.dp(10)); isFocusable = true; isClickable = true
            setOnClickListener { choix(m) { montrer(prog, ancien) } }
        })
        dlg?.dismiss()
        dlg = Dialogue(a).setTitle("🏆  Actus (sport)").setView(ScrollView(a).apply { addView(box) })
            .setNegativeButton("Fermer", null).show()
    }

    /** Rappel et équipes d'un match ; la liste est redessinée après chaque choix. */
    private fun choix(m: JSONObject, redessiner: () -> Unit) {
        val suivies = Foot.equipes(a)
        val choix = mutableListOf<Pair<String, () -> Unit>>()
        choix.add((if (Foot.aUnRappel(a, m)) "🔕 Retirer le rappel" else "🔔 Me prévenir 15 min avant") to {
            if (!Foot.basculerRappel(a, m)) Toast.makeText(a, "Ce match a déjà commencé", Toast.LENGTH_LONG).show()
        })
        for (e in equipes(m)) choix.add((if (e in suivies) "Ne plus suivre $e" else "⭐ Suivre $e") to { Foot.suivre(a, e, e !in suivies) })
        Dialogue(a).setTitle(titre(m))
            .setItems(choix.map { it.first }.toTypedArray()) { _, i -> choix[i].second(); redessiner() }
            .setNegativeButton("Fermer", null).show()
    }
}
