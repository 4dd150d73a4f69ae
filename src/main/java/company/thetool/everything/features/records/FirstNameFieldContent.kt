/*
 * Binds the first-name text field to caller-owned state, writing each edit straight back.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun FirstNameFieldContent(first: MutableState<String>) {
    RecordTextField(value = first.value, onValue = { first.value = it }, placeholder = "e.g., John")
}
