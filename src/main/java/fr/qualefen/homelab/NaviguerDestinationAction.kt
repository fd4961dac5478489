/*
 * Holds eight values and passes them to EcranFichiers.naviguerDestinationAction on each
 * invocation, so the call can be stored as a () -> Unit.
 */
package fr.qualefen.homelab

import androidx.appcompat.app.AlertDialog

import kotlin.jvm.internal.Ref

class NaviguerDestinationAction(
    val holder: Ref.ObjectRef<AlertDialog?>,
    val list: List<EcranFichiers.Lieu>,
    val text: String,
    val fichiers: EcranFichiers,
    val entree: Entree,
    val lieu: EcranFichiers.Lieu?,
    val label: String,
    val function: Function3<Entree?, EcranFichiers.Lieu?, Boolean?, Unit>
) : () -> Unit {
    override operator fun invoke() {
        // The callee sees whatever dialog the holder contains at call time.
        EcranFichiers.naviguerDestinationAction(holder, list, text, fichiers,
            entree, lieu, label, function)
    }
}
