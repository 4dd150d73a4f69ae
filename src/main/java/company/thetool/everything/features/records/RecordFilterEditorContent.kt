/*
 * Draws one row for typing a value into a record filter: a text field bound to the shared search
 * state, plus an optional "Add" action. Pressing submit and tapping "Add" both make the same
 * addTypedRecordFilter call with the field, labels, search and selected states, so the two ways of
 * adding behave the same.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import company.thetool.everything.ui.kit.PlainField
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

internal class RecordFilterEditorContent(
    private val field: RecordFilterField,
    private val labels: Map<String, String>,
    private val search: MutableState<String>,
    private val selected: MutableState<List<String>>
) {
    @Composable
    fun Content() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PlainField(
                recordFilterEditorSearch(search),
                { setRecordFilterEditorSearch(search, it) },
                "Add a value",
                Modifier.weight(1f),
                clearOnSubmit = false,
                onSubmit = { addTypedRecordFilter(field, labels, search, selected) }
            )
            // "Add" appears only while the search text holds a non-blank character. Blank or
            // whitespace-only input shows just the field, but submit still calls the add routine.
            if (recordFilterEditorSearch(search).isNotBlank()) {
                Text(
                    "Add",
                    style = Type.chip,
                    modifier = Modifier.tap { addTypedRecordFilter(field, labels, search, selected) }
                )
            }
        }
    }
}
