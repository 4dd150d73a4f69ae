/*
 * Renders a multiline text field bound two-way to the description state. It reads the current
 * value on each composition and writes every edit back into the state.
 */
package company.thetool.everything.features.deals

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import company.thetool.everything.features.records.RecordTextField

internal class DealFormSheetDescriptionField(private val description: MutableState<String>) {

    @Composable
    operator fun invoke() {
        RecordTextField(
            placeholder = "Brief deal description...",
            value = description.value,
            onValueChange = { description.value = it },
            multiline = true,
        )
    }
}
