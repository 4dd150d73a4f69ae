/*
 * Binds the start-year state to a text field that asks for a numeric keyboard. Whatever the user
 * types is still stored unchanged as a string.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

internal class EducationStartYearField(
    private val startYear: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        RecordTextField(
            label = "e.g., 2014",
            value = startYear.value,
            onValueChange = { startYear.value = it },
            keyboardType = KeyboardType.Number,
        )
    }
}
