/*
 * Renders a single-line prompt whose text lives in caller-held state and submits the trimmed text
 * from either the keyboard's done action or the confirm button, dismissing before it submits.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

@Composable
internal fun ColumnScope.RecordPromptSheetContent(
    placeholder: String,
    keyboard: KeyboardType,
    confirm: String,
    onDismiss: () -> Unit,
    onSubmit: (String) -> Unit,
    value: MutableState<String>,
) {
    RecordTextField(
        placeholder = placeholder,
        value = promptValue(value),
        onValueChange = { next -> setPromptValue(value, next) },
        keyboardType = keyboard,
        singleLine = true,
        onDone = {
            if (promptValue(value).isNotBlank()) {
                onDismiss()
                onSubmit(promptValue(value).trim())
            }
        },
    )
    // The button performs no blank check of its own because it is disabled while the text is
    // blank.
    RecordPrimaryButton(
        text = confirm,
        enabled = promptValue(value).isNotBlank(),
        onClick = {
            onDismiss()
            onSubmit(promptValue(value).trim())
        },
    )
}

private fun promptValue(state: MutableState<String>): String = state.value
private fun setPromptValue(state: MutableState<String>, value: String) { state.value = value }
