/*
 * Wraps toggling one contact's id within a shared selection state as a no-argument callback.
 */
package company.thetool.everything.features.sequences

import androidx.compose.runtime.MutableState

/** Schaltet die Auswahl eines Kontakts um. */
private class SeqContactToggle(
    private val contact: SeqPickContact,
    private val selected: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        // Only the contact's id reaches toggle, never the contact itself.
        toggle(selected, contact.id)
    }
}
