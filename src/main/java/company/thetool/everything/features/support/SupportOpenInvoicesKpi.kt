/*
 * Shows a compact Open Invoices KPI tile with the raw count. Any count above zero tints the value
 * adaptive orange, while zero passes a null color.
 */
package company.thetool.everything.features.support

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import company.thetool.everything.ui.kit.Adaptive

@Composable
internal fun OpenInvoicesKpi(openCount: Int, m: Modifier) = SupportKpi(
    label = "Open Invoices",
    value = openCount.toString(),
    modifier = m,
    valueColor = if (openCount > 0) Adaptive.current(SupportColors.orange) else null,
    compact = true,
)
