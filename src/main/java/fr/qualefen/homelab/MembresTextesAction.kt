/*
 * Lets the ajouterMembre call travel as a plain () -> Unit. The arguments are forwarded in
 * declared order, which puts titre before montrer.
 */
package fr.qualefen.homelab

import kotlin.jvm.internal.Ref

/**
 * Deferred call to EcranDiscussions.ajouterMembre with the captured arguments.
 */
class MembresTextesAction(
    val discussions: EcranDiscussions,
    val pseudo: String,
    val titre: String,
    val montrer: Ref.ObjectRef<() -> Unit?>,
    val id: Int,
    val fin: () -> Unit
) : () -> Unit {
    override operator fun invoke() {
        EcranDiscussions.ajouterMembre(discussions, pseudo, titre, montrer, id, fin)
    }
}
