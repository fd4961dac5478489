// Stand-in, for the tests on the host only, of com.wireguard.android.backend.GoBackend, the WireGuard
// tunnel library's userspace engine. The real class loads the native wg-go library in its
// constructor and asks Android's VpnService for a tun device; neither exists off a phone. This class
// has the same fully-qualified name: the build puts the test classes before the library's unpacked
// classes on the test class path, so the tests get this one and the app's code (Vpn) is unchanged.
// It keeps only what Vpn calls (the constructor and setState): it records the state and the parsed
// Config of each tunnel and calls the tunnel back (Tunnel.onStateChange) as the real engine does.
// Config, Tunnel and BadConfigException stay the real library's.
package com.wireguard.android.backend

import android.content.Context
import com.wireguard.config.Config

class GoBackend(@Suppress("UNUSED_PARAMETER") context: Context) {
    /** Le tunnel en marche (un seul à la fois, comme le vrai moteur). */
    private var courant: Tunnel? = null

    @Throws(Exception::class)
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val voulu = if (state == Tunnel.State.TOGGLE) {
            if (courant == tunnel) Tunnel.State.DOWN else Tunnel.State.UP
        } else state
        if (voulu == Tunnel.State.UP) {
            requireNotNull(config) { "Config must not be null" }
            // Un autre tunnel en marche est d'abord arrêté.
            courant?.takeIf { it != tunnel }?.let { etats[it.name] = Tunnel.State.DOWN; it.onStateChange(Tunnel.State.DOWN) }
            courant = tunnel; configs[tunnel.name] = config
        } else if (courant == tunnel) courant = null
        etats[tunnel.name] = voulu
        tunnel.onStateChange(voulu)
        return voulu
    }

    companion object {
        /** Dernier état demandé, par nom de tunnel (lu par les tests). */
        val etats = HashMap<String, Tunnel.State>()
        /** Dernière configuration montée, par nom de tunnel. */
        val configs = HashMap<String, Config>()
    }
}
