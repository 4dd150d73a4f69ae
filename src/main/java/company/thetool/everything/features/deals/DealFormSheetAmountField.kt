/*
 * Renders the deal amount as a decimal-keyboard text field bound two-way to the amount state. The
 * placeholder shows a larger example when oneTime is true and a smaller one otherwise.
 */
package company.thetool.everything.features.deals

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import company.thetool.everything.features.records.RecordTextField

internal class DealFormSheetAmountField(
    private val oneTime: Boolean,
    private val amount: MutableState<String>,
) {

    @Composable
    operator fun invoke() {
        RecordTextField(
            placeholder = if (oneTime) { "e.g., 50000" } else { "e.g., 750" },
            value = amount.value,
            onValueChange = { amount.value = it },
            keyboardType = KeyboardType.Decimal,
        )
    }
}
