/*
 * Shows the pipeline total as a success-accented KPI tile carrying a badge, and labels it by the
 * selected metric.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Pipeline MRR/ARR/TCV tile; the label follows the selected metric.
internal class PipelineTotalTile(
    private val pipeline: Double,
    private val metric: MutableState<String>,
    private val badge: @Composable (String) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // "mrr" and "arr" each get their own label, and any other value reads as TCV. The badge
        // callback always receives the fixed key "pipeline_amount_created".
        InsightKpiTile(
            label = if (metric.value == "mrr") "Pipeline MRR" else if (metric.value == "arr") "Pipeline ARR" else "Pipeline TCV",
            value = InsightFormat.currency(pipeline),
            accent = InsightPalette.success,
            badge = { badge("pipeline_amount_created") },
        )
    }
}
