/*
 * Full-width chevron menu label showing the metric's label, or a pick prompt when absent.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable

@Composable
internal fun GoalFormSheetMetricLabel(metric: J?) {
    InsightMenuLabel(
        metric?.get("label")?.text ?: "Pick a metric",
        fillWidth = true,
        showChevron = true,
    )
}
