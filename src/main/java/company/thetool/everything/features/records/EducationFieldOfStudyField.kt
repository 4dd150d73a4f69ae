/*
 * Renders a single-line text field for the field of study, writing every edit back into the shared
 * state.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class EducationFieldOfStudyField(
    private val fieldOfStudy: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        RecordTextField(
            label = "e.g., Computer Science",
            value = fieldOfStudy.value,
            onValueChange = { fieldOfStudy.value = it },
        )
    }
}
