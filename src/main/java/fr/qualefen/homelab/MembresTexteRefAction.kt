package fr.qualefen.homelab

import kotlin.jvm.internal.Ref

/**
 * Deferred call to EcranDiscussions.membresTexteRefAction with the captured arguments.
 */
class MembresTexteRefAction(
    val discussions: EcranDiscussions,
    val text: String,
    val ref: Ref.ObjectRef<() -> Unit?>,
    val label: String,
    val index: Int,
    val callback: () -> Unit
) : () -> Unit {
    override operator fun invoke() {
        EcranDiscussions.membresTexteRefAction(discussions, text, ref, label, index, callback)
    }
}
