/*
 * Renders a SelectFace labelled with readable text for a discount type code.
 */
package company.thetool.everything.features.contracts

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import company.thetool.everything.features.automation.SelectFace

class DiscountTypeFace(
    private val discountType: String,
) {
    @Composable
    operator fun invoke() {
        // Matching is exact and case-sensitive, so "Percent" or any other code shows "None".
        val label = when (discountType) {
            "percent" -> "Percent (%)"
            "fixed" -> "Fixed ($)"
            else -> "None"
        }
        SelectFace(label, fieldWidth = 40.dp)
    }
}
