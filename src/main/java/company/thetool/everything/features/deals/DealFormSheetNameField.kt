/*
 * Renders a single-line text field bound two-way to the deal name state, reading its value on each
 * composition and storing every edit back into it.
 */
package company.thetool.everything.features.deals

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import company.thetool.everything.features.records.RecordTextField

internal class DealFormSheetNameField(private val name: MutableState<String>) {

    @Composable
    operator fun invoke() {
        RecordTextField(
            placeholder = "e.g., Enterprise License - Acme Corp",
            value = name.value,
            onValueChange = { name.value = it },
        )
    }
}
