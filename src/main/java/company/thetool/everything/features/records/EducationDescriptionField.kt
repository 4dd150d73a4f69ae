/*
 * Renders a multiline text field bound to the description state, and each edit replaces the held
 * string that saveEducation later reads.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class EducationDescriptionField(
    private val description: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        RecordTextField(
            label = "Activities, honours, thesis...",
            value = description.value,
            onValueChange = { description.value = it },
            multiline = true,
        )
    }
}
