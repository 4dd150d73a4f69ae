/*
 * Renders the picked contacts as removable chips inside a flow row, followed by an Add button.
 * Each chip's remove action writes a filtered list back into the shared state, and Add sets the
 * picker state to Person.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.OatButton

internal class ContactChips(
    private val contactsDelegate: MutableState<List<CPickedRecord>>,
    private val picker: MutableState<CRecordKind?>,
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        for (c in contactsDelegate.value) {
            // The lambda reads the state at click time, so it filters the current list, and every
            // entry sharing c's id is dropped.
            val onRemove = remember(c) { { contactsDelegate.value = contactsDelegate.value.filter { it.id != c.id } } }
            CChip(c.name, onRemove) { ContactChipAvatar(c)() }
        }
        OatButton("Add", Icon.plus, onClick = { picker.value = CRecordKind.Person })
    }
}
