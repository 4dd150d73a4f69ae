/*
 * Shows the average cycle as a KPI tile, built from the "avg_cycle_days" entry in stats.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable

// Average sales cycle in days, formatted as "Nd".
internal class AvgCycleTile(
    private val stats: J,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A value of zero or below shows "-"; otherwise its int reading is shown with a "d"
        // suffix.
        InsightKpiTile(
            label = "Avg Cycle",
            value = if (stats[("avg_cycle_days")].num > 0.0) "${(stats[("avg_cycle_days")].int)}d" else "-",
        )
    }
}
