/*
 * Shows the pipeline-by-stage chart card with an MRR/ARR/TCV segmented control in its header.
 * Picking a segment writes the shared pipelineMetric state, which retitles the card and redraws
 * the bars. It also saves the key under "pipeline-report-metric" in app preferences.
 */
package company.thetool.everything.features.insights

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import company.thetool.everything.EverythingApp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

/**
 * Pipeline by stage chart card, measured by MRR, ARR or TCV.
 * The chosen measure is saved to the app preferences.
 */
@Composable
internal fun pipelineStageCharts(
    open: List<J>,
    stageColors: List<Color>,
    pipelineMetric: MutableState<String>,
) {
    // This is a delegated read, so a change to pipelineMetric recomposes the title and the
    // selected segment.
    val pm by pipelineMetric
    // The stored key is uppercased for the title; for example, "arr" gives "Pipeline by Stage
    // (ARR)".
    InsightChartCard(
        "Pipeline by Stage (${pm.uppercase()})",
        extra = {
            Text(
                "MEASURE BY", style = Type.sans(fontSize = 10.sp, color = Palette.secondary)
                    .copy(letterSpacing = 0.6.sp)
            )
            InsightSegmented(
                listOf("mrr" to "MRR", "arr" to "ARR", "tcv" to "TCV"),
                pm, onChange = {
                    pipelineMetric.value = it
                    EverythingApp.prefs.edit().putString("pipeline-report-metric", it).apply()
                },
            )
        },
    ) {
        pipelineStageBars(open, stageColors, pipelineMetric)
    }
}
