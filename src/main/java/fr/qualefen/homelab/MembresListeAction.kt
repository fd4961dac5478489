package fr.qualefen.homelab

import kotlin.jvm.internal.Ref

/**
 * Holds the arguments for EcranDiscussions.membresListeAction and replays them each time it is
 * invoked.
 */
class MembresListeAction(
    val ref: Ref.ObjectRef<() -> Unit?>,
    val discussions: EcranDiscussions,
    val text: String,
    val items: List<String>,
    val label: String,
    val index: Int,
    val callback: () -> Unit
) : () -> Unit {
    override operator fun invoke() {
        EcranDiscussions.membresListeAction(ref, discussions, text, items, label, index, callback)
    }
}
