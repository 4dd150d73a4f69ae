/*
 * Shows a grid of four revenue KPI tiles. MRR and ARR appear as currency in the success color,
 * customers as a count, and average revenue per customer as currency.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Revenue KPI tiles (MRR/ARR/customers/ARPC). */
@Composable
internal fun revenueKpiGrid(metrics: J, success: Color) {
    InsightGrid(
        tiles = listOf(
            { InsightKpiTile("MRR", InsightFormat.currency(metrics["mrr"].num), color = success) },
            { InsightKpiTile("ARR", InsightFormat.currency(metrics["arr"].num), color = success) },
            { InsightKpiTile("Customers", InsightFormat.count(metrics["total_customers"].num)) },
            { InsightKpiTile("Avg Rev / Customer", InsightFormat.currency(metrics["arpc"].num)) },
        )
    )
}
