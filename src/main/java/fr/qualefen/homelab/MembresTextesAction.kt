package fr.qualefen.homelab

import kotlin.jvm.internal.Ref

/**
 * Deferred call to EcranDiscussions.membresTextesAction with the captured arguments.
 */
class MembresTextesAction(
    val discussions: EcranDiscussions,
    val text: String,
    val label: String,
    val ref: Ref.ObjectRef<() -> Unit?>,
    val index: Int,
    val callback: () -> Unit
) : () -> Unit {
    override operator fun invoke() {
        EcranDiscussions.membresTextesAction(discussions, text, label, ref, index, callback)
    }
}
