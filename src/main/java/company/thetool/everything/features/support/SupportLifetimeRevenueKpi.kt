/*
 * Shows a compact Lifetime Revenue KPI tile formatted by SupportFormat.cents. Because it reads
 * currency.value during composition, the tile recomposes whenever that currency state changes.
 */
package company.thetool.everything.features.support

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
internal fun LifetimeRevenueKpi(data: CustomerDetailData, currency: MutableState<String>, m: Modifier) =
    SupportKpi(label = "Lifetime Revenue",
        value = SupportFormat.cents(data.lifetimeRevenue, currency.value, 2),
        modifier = m,
        compact = true,
    )
