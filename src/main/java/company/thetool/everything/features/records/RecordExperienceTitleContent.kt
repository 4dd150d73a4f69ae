/*
 * Shows one text field bound to the title state; each edit is written back into it, and the field
 * displays that stored value.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class RecordExperienceTitleContent(
    private val title: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        RecordTextField(
            value = title.value,
            onValueChange = { title.value = it },
            placeholder = "e.g., Senior Software Engineer",
        )
    }
}
