/*
 * A multiline notes input bound to the sheet's notes state, where every edit is written back so
 * the create action sends the latest text.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// The notes input of the bulk task sheet.
internal class RecordBulkTaskSheetNotesField(
    private val notesState: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        RecordTextField(
            value = readNotes(notesState),
            onValueChange = ({ value -> writeNotes(notesState, value) }),
            placeholder = "Add a note…",
            multiline = true,
        )
    }
}
