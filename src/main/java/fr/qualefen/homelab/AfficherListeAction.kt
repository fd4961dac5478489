/*
 * Wraps a call to EcranFichiers.afficherListeAction in a no-argument function object, so the call
 * can be stored and run later.
 */
package fr.qualefen.homelab

import androidx.appcompat.app.AlertDialog

import kotlin.jvm.internal.Ref

class AfficherListeAction(
    val flag: Ref.BooleanRef,
    val set: LinkedHashSet<EcranFichiers.Element>,
    val element: EcranFichiers.Element,
    val target: Ref.ObjectRef<() -> Unit?>,
    val function: Function2<List<EcranFichiers.Element?>?, Boolean?, Unit>,
    val holder: Ref.ObjectRef<AlertDialog?>
) : () -> Unit {
    /**
     * Every call passes the same Ref holders, so anything the callee writes into them is shared
     * with everyone else who holds them.
     */
    override operator fun invoke() {
        EcranFichiers.afficherListeAction(flag, set, element, target, function,
            holder)
    }
}
