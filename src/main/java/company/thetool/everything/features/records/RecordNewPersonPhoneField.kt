/*
 * Binds a phone text field to the caller's phone state, showing readPhone's result and writing
 * each edit through writePhone, with a phone keyboard.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

@Composable
internal fun RecordNewPersonPhoneField(phone: MutableState<String>) {
    val value = readPhone(phone)
    RecordTextField(
        placeholder = "+1 415 555 0100",
        value = value,
        onValueChange = { writePhone(phone, it) },
        keyboardType = KeyboardType.Phone,
    )
}
