/*
 * Runs a render callback after each text edit. The callback is read from its Ref every time, so
 * reassigning it takes effect on the next edit.
 */
package fr.qualefen.homelab

import android.text.Editable
import android.text.TextWatcher

import kotlin.jvm.internal.Ref

// Relance le rendu apres chaque modification du texte.
class RendreTextWatcher internal constructor(
    private val rendre: Ref.ObjectRef<() -> Unit>
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { }

    override fun afterTextChanged(s: Editable) {
        rendre.element()
    }
}
