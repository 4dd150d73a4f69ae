/*
 * Binds the job-title text field to caller-owned state, writing every edit back immediately.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun TitleFieldContent(title: MutableState<String>) {
    RecordTextField(value = title.value, onValue = { title.value = it }, placeholder = "e.g., VP of Sales")
}
