/*
 * Edits a payment trigger's config: chips rewrite the "payment_events" array, and a text field
 * sets "min_amount". The field keeps its own remembered text, seeded once from the stored number,
 * so partial input like "12." stays visible while the config gets the parsed value.
 */
package company.thetool.everything.features.automation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import company.thetool.everything.ui.kit.BrandField
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

internal class PaymentOptionsContent(private val c: MutableState<JsonObject>) {
    @Composable operator fun invoke() {
        ChoiceChips(WFTriggerDefs.paymentOptions.map { it.value to it.label },
            strings(c, "payment_events"), true)
        { v -> setC(c, "payment_events", jarr(v.map(::js))) }

        val min = cj(c, "min_amount").double
        // Whole numbers are shown without a decimal part
        val initial = min?.let { if (it == Math.rint(it)) it.toLong().toString() else it.toString() } ?: ""
        var amount by remember { mutableStateOf(initial) }
        // Blank or unparsable text stores JSON null rather than zero, so "abc" or "" clears the
        // minimum, while " 5 " is trimmed and parsed to 5.0.
        BrandField(amount, { amount = it; setC(c, "min_amount", it.trim().toDoubleOrNull()?.let(::jn) ?: JsonNull) },
            "Minimum amount (optional)", keyboardType = KeyboardType.Decimal)
        Hint("In whole currency, not cents. Events with no amount, like a cancellation, always run.")
    }
}
