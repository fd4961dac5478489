package fr.qualefen.homelab

import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Captured values are passed unchanged, in declared order, to EcranDiscussions.membresJsonAction
 * on every invocation.
 */
class MembresJsonAction(
    val flag: Boolean,
    val discussions: EcranDiscussions,
    val json: JSONObject,
    val title: String,
    val ref: Ref.ObjectRef<() -> Unit?>,
    val label: String,
    val index: Int,
    val callback: () -> Unit
) : () -> Unit {
    override operator fun invoke() {
        EcranDiscussions.membresJsonAction(flag, discussions, json, title, ref, label,
            index, callback)
    }
}
