/*
 * Renders an editable, multi-line notes input whose text lives in a caller-owned MutableState.
 * Each keystroke writes the new text back into that state, and the field reads it again on
 * recomposition.
 */
package company.thetool.everything.features.meetings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.PlainField

// Editable notes field placed inside the notes field box row.
private class NotesFieldContent(
    private val notes: MutableState<String>,
) {
    /**
     * This is declared as an extension on RowScope, so it can only be called inside a Row, which
     * is what makes Modifier.weight available below.
     */
    @Composable
    operator fun RowScope.invoke() {
        // weight(1f) gives the field whatever width the row's other children leave free.
        PlainField(
            value = notes.value,
            onValueChange = { notes.value = it },
            placeholder = "Click to add notes...",
            singleLine = false,
            maxLines = 4,
            imeAction = ImeAction.Default,
            muted = true,
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 10.dp),
        )
    }
}
