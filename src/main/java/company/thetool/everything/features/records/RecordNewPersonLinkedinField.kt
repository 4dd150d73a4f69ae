/*
 * Binds a LinkedIn text field to the caller's state, showing readLinkedin's result and writing
 * each edit through writeLinkedin, with a URI keyboard.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

@Composable
internal fun RecordNewPersonLinkedinField(linkedin: MutableState<String>) {
    val value = readLinkedin(linkedin)
    RecordTextField(
        placeholder = "https://linkedin.com/in/johndoe",
        value = value,
        onValueChange = { writeLinkedin(linkedin, it) },
        keyboardType = KeyboardType.Uri,
    )
}
