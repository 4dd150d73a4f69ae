/*
 * Renders the discount value as a decimal-keyboard field bound two-way to discountValue, with a
 * placeholder chosen from the separate discountType state.
 */
package company.thetool.everything.features.deals

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import company.thetool.everything.features.records.RecordTextField

internal class DealFormSheetDiscountValueField(
    private val discountType: MutableState<String>,
    private val discountValue: MutableState<String>,
) {

    @Composable
    operator fun invoke() {
        // Only the exact string "percent" gets the small example; any other discountType value,
        // including an empty one, shows the larger example.
        RecordTextField(
            placeholder = if (discountType.value == "percent") { "e.g., 10" } else { "e.g., 500" },
            value = discountValue.value,
            onValueChange = { discountValue.value = it },
            keyboardType = KeyboardType.Decimal,
        )
    }
}
