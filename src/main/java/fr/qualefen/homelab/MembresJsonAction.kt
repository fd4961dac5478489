package fr.qualefen.homelab

import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Captured values are passed unchanged, in declared order, to EcranDiscussions.basculerAdmin
 * on every invocation.
 */
class MembresJsonAction(
    val etaitAdmin: Boolean,
    val discussions: EcranDiscussions,
    val corps: JSONObject,
    val pseudo: String,
    val montrer: Ref.ObjectRef<() -> Unit?>,
    val titre: String,
    val id: Int,
    val fin: () -> Unit
) : () -> Unit {
    override operator fun invoke() {
        EcranDiscussions.basculerAdmin(etaitAdmin, discussions, corps, pseudo, montrer, titre,
            id, fin)
    }
}
