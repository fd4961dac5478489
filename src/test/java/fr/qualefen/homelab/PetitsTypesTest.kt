/*
 * Checks two small pieces. The first is ProfilVpn's JSON round trip and its rejection of
 * incomplete entries. The second is Langue.traduire rewriting a dialog's button labels according
 * to the locale that each @Config qualifier sets.
 */
package fr.qualefen.homelab

import android.app.Application
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class PetitsTypesTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()

    @Test
    fun profilVpnSansTypeNiContenuRefuse() {
        val p = ProfilVpn("a1", "Bureau", "openvpn", "client\nremote vpn.example 1194")
        assertEquals(p, ProfilVpn.de(p.json()))
        // An empty type, and on the next line an entry with no content, both make ProfilVpn.de
        // return null.
        assertNull(ProfilVpn.de(p.json().put("type", "")))
        assertNull(ProfilVpn.de(JSONObject().put("id", "a2").put("type", "wireguard")))
    }

    private fun bouton(): String {
        val d = Dialogue(Banc.accueil(ctx)).setTitle("Essai").setNegativeButton("Annuler", null).show()
        // Translation works on the already shown window's views, so the button text is only read
        // after this call.
        Langue.traduire(d.window!!.decorView)
        return d.getButton(AlertDialog.BUTTON_NEGATIVE).text.toString()
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    fun langueFrancaiseIntacte() = assertEquals("Annuler", bouton())

    @Test
    @Config(qualifiers = "en-rUS")
    fun langueAnglaiseTraduite() = assertEquals("Cancel", bouton())
}
