/*
 * Renders a single-line text field for the degree, writing each edit straight into the shared
 * degree state.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class EducationDegreeField(
    private val degree: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        RecordTextField(
            label = "e.g., Bachelor of Science",
            value = degree.value,
            onValueChange = { degree.value = it },
        )
    }
}
