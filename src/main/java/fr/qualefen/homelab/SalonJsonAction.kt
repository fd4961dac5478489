package fr.qualefen.homelab

import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Closure object that forwards its captured values to EcranDiscussions.ouvrirSalon when
 * invoked.
 */
class SalonJsonAction(
    val fermer: Ref.ObjectRef<() -> Unit?>,
    val discussions: EcranDiscussions,
    val salon: JSONObject,
    val id: Int,
    val titre: String
) : () -> Unit {
    override operator fun invoke() {
        EcranDiscussions.ouvrirSalon(fermer, discussions, salon, id, titre)
    }
}
