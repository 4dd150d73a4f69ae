/*
 * Binds a single-line text field to the caller's location state, and writes every edit straight
 * back with no trimming or checks.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Single-line location input.
 */
@Composable
internal fun RecordExperienceSheetLocationField(
  location: MutableState<String>,
) {
  RecordTextField(
    value = location.value,
    placeholder = "e.g., San Francisco, CA",
    onChange = { location.value = it },
  )
}
