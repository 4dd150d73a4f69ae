/*
 * Binds a numeric text input to caller-owned user-count state, writing back only the digits of
 * each edit.
 */
package company.thetool.everything.features.deals

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import company.thetool.everything.features.records.RecordTextField

/** User count — digits only. */
internal class UserCountField(private val userCount: MutableState<String>) :
    @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Pasting "25 users" stores "25", and a non-digit edit stores an empty string; the
        // placeholder is only a hint and is never stored.
        RecordTextField(
            value = userCount.value,
            onValueChange = { userCount.value = it.filter(Char::isDigit) },
            placeholder = "e.g., 25",
            keyboardType = KeyboardType.Number,
        )
    }
}
