package fr.qualefen.homelab

import kotlin.jvm.internal.Ref

/**
 * Holds the arguments for EcranDiscussions.actionsMembre and replays them each time it is
 * invoked.
 */
class MembresListeAction(
    val montrer: Ref.ObjectRef<() -> Unit?>,
    val discussions: EcranDiscussions,
    val pseudo: String,
    val admins: List<String>,
    val titre: String,
    val id: Int,
    val fin: () -> Unit
) : () -> Unit {
    override operator fun invoke() {
        EcranDiscussions.actionsMembre(montrer, discussions, pseudo, admins, titre, id, fin)
    }
}
