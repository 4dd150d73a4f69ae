/*
 * Binds a numeric text input to caller-owned contract-length state, so every edit is written back
 * to that shared state at once.
 */
package company.thetool.everything.features.deals

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import company.thetool.everything.features.records.RecordTextField

/** Contract length — digits only. */
internal class ContractLengthField(private val contractLength: MutableState<String>) :
    @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Filtering runs on each write: pasting "12 mo" stores "12", and a non-digit edit leaves
        // an empty string, since the "1" placeholder is never stored.
        RecordTextField(
            value = contractLength.value,
            onValueChange = { contractLength.value = it.filter(Char::isDigit) },
            placeholder = "1",
            keyboardType = KeyboardType.Number,
        )
    }
}
