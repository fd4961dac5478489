package fr.qualefen.homelab

import android.app.Application
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PetitsTypesTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()

    @Test
    fun profilVpnSansTypeNiContenuRefuse() {
        val p = ProfilVpn("a1", "Bureau", "openvpn", "client\nremote vpn.example 1194")
        assertEquals(p, ProfilVpn.de(p.json()))
        assertNull(ProfilVpn.de(p.json().put("type", "")))
        assertNull(ProfilVpn.de(JSONObject().put("id", "a2").put("type", "wireguard")))
    }

    @Test
    fun entreeBloqueeSuitLeCompte() {
        Banc.serveur.compte("bloque@hubmedia.test", "mdp").bloquees.add("tele.pilotable")
        Banc.connecter(ctx, "bloque@hubmedia.test", "mdp")
        assertTrue(OptionsMenus.bloquee(ctx, "tele.pilotable"))
        assertFalse(OptionsMenus.bloquee(ctx, "tele.telecommande"))
        val a = Banc.activite()
        Tele.menu(a)
        val menu = ShadowDialog.getLatestDialog() as AlertDialog
        val l = (0 until menu.listView.adapter.count).map { menu.listView.adapter.getItem(it).toString() }
        val i = l.indexOf("🔒  Cet appareil peut être piloté")
        assertTrue(l.toString(), i >= 0)
        menu.listView.performItemClick(null, i, i.toLong())
        val refus = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(refus !== menu)
        // Sans offres à ouvrir, pas de bouton « Voir les offres ».
        assertFalse(refus.getButton(AlertDialog.BUTTON_POSITIVE)?.isShown == true)
        Identification.deconnecter(ctx)
        assertFalse(OptionsMenus.bloquee(ctx, "tele.pilotable"))
    }

    private fun bouton(): String {
        val d = Dialogue(Banc.activite()).setTitle("Essai").setNegativeButton("Annuler", null).show()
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
