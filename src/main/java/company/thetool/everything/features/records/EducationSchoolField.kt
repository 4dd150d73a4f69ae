/*
 * Binds the school state to a single-line text field, and the typed value replaces the state's
 * content on each change.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class EducationSchoolField(
    private val school: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        RecordTextField(
            label = "Select or type a school...",
            value = school.value,
            onValueChange = { school.value = it },
        )
    }
}
