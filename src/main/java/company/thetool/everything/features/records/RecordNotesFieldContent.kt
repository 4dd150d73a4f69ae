/*
 * Renders the free-form notes field as a multiline text field that writes every edit straight into
 * the shared notes state.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/*
 * The free-form notes field.
 */
@Composable
internal fun RecordNotesFieldContent(notes: MutableState<String>) {
    RecordTextField(placeholder = "Add a note…", value = notes.value, onChange = { notes.value = it }, multiline = true)
}
