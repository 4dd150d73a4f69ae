/*
 * Renders a multiline text field bound two-way to the notes state, storing each edit unchanged and
 * showing whatever the state holds on recomposition.
 */
package company.thetool.everything.features.deals

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import company.thetool.everything.features.records.RecordTextField

internal class DealFormSheetNotesField(private val notes: MutableState<String>) {

    @Composable
    operator fun invoke() {
        RecordTextField(
            placeholder = "Any notes about this deal...",
            value = notes.value,
            onValueChange = { notes.value = it },
            multiline = true,
        )
    }
}
