package fr.qualefen.homelab

import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Closure object that forwards its captured values to EcranDiscussions.salonJsonAction when
 * invoked.
 */
class SalonJsonAction(
    val ref: Ref.ObjectRef<() -> Unit?>,
    val discussions: EcranDiscussions,
    val json: JSONObject,
    val index: Int,
    val text: String
) : () -> Unit {
    override operator fun invoke() {
        EcranDiscussions.salonJsonAction(ref, discussions, json, index, text)
    }
}
