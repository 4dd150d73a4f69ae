/*
 * Shows a compact MRR KPI tile formatted by SupportFormat.cents. It reads currency.value during
 * composition, so it recomposes when the currency changes.
 */
package company.thetool.everything.features.support

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
internal fun MrrKpi(data: CustomerDetailData, currency: MutableState<String>, m: Modifier) = SupportKpi(
    label = "MRR",
    value = SupportFormat.cents(data.mrr, currency.value, 2),
    modifier = m,
    compact = true,
)
