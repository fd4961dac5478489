/*
 * Checks that the application object is a HubMedia and that, once Banc.pointer has run on it, a
 * fully set-up MainActivity puts at least one child view in its main container.
 */
package fr.qualefen.homelab

import android.view.ViewGroup
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DemarrageTest {
    @Test
    fun lApplicationDemarreSurSesTuiles() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is HubMedia)
        Banc.pointer(app)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(a.findViewById<ViewGroup>(R.id.main).childCount > 0)
    }
}
