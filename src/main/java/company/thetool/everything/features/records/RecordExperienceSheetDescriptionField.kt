/*
 * Binds a multi-line text field to the caller's description state, writing every edit straight
 * back so the field shows the latest text.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Multi-line role description input.
 */
@Composable
internal fun RecordExperienceSheetDescriptionField(
  description: MutableState<String>,
) {
  RecordTextField(
    value = description.value,
    placeholder = "Describe the role...",
    onChange = { description.value = it },
    multiline = true,
  )
}
