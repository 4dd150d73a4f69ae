/*
 * Shows the name input of the new-company form, reading and writing the shared name state through
 * recordNewCompanyName and setRecordNewCompanyName.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class RecordNewCompanyNameField(private val name: MutableState<String>) {
    @Composable
    fun Content() {
        RecordTextField(
            value = recordNewCompanyName(name),
            onChange = { setRecordNewCompanyName(name, it) },
            placeholder = "Company name..."
        )
    }
}
