/*
 * Binds the end-year state to a text field with a numeric keyboard. The keyboard type is only a
 * hint, so any typed text is stored as is.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

internal class EducationEndYearField(
    private val endYear: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        RecordTextField(
            label = "e.g., 2018",
            value = endYear.value,
            onValueChange = { endYear.value = it },
            keyboardType = KeyboardType.Number,
        )
    }
}
