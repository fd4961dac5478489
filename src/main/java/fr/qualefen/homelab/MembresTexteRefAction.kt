/*
 * Lets the retirerMembre call travel as a plain () -> Unit. The montrer holder is forwarded as the
 * same Ref, so later changes to it stay visible.
 */
package fr.qualefen.homelab

import kotlin.jvm.internal.Ref

/**
 * Deferred call to EcranDiscussions.retirerMembre with the captured arguments.
 */
class MembresTexteRefAction(
    val discussions: EcranDiscussions,
    val pseudo: String,
    val montrer: Ref.ObjectRef<() -> Unit?>,
    val titre: String,
    val id: Int,
    val fin: () -> Unit
) : () -> Unit {
    override operator fun invoke() {
        EcranDiscussions.retirerMembre(discussions, pseudo, montrer, titre, id, fin)
    }
}
