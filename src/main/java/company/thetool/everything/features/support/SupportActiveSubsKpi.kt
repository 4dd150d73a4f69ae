/*
 * Shows a compact KPI tile whose value is the size of the customer's active subscriptions
 * collection, so three entries display 3.
 */
package company.thetool.everything.features.support

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun ActiveSubsKpi(data: CustomerDetailData, m: Modifier) = SupportKpi(
    label = "Active Subscriptions",
    value = data.activeSubs.size.toString(),
    modifier = m,
    compact = true,
)
