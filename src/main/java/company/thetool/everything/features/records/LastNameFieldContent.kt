/*
 * Binds the last-name text field to caller-owned state, writing each edit back.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LastNameFieldContent(last: MutableState<String>) {
    RecordTextField(value = last.value, onValue = { last.value = it }, placeholder = "e.g., Doe")
}
