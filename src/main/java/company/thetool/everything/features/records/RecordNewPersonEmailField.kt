/*
 * Binds an email text field to the caller's email state, showing readEmail's result and writing
 * each edit through writeEmail, with an email keyboard.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

@Composable
internal fun RecordNewPersonEmailField(email: MutableState<String>) {
    val value = readEmail(email)
    RecordTextField(
        placeholder = "john@acme.com",
        value = value,
        onValueChange = { writeEmail(email, it) },
        keyboardType = KeyboardType.Email,
    )
}
