/*
 * Shows the industry input of the new-company form, reading and writing the shared industry state
 * through its getter and setter on each edit.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class RecordNewCompanyIndustryField(private val industry: MutableState<String>) {
    @Composable
    fun Content() {
        RecordTextField(
            value = recordNewCompanyIndustry(industry),
            onChange = { setRecordNewCompanyIndustry(industry, it) },
            placeholder = "e.g. Software"
        )
    }
}
