/*
 * Shows usage as a two-line chart, or a placeholder box while loading. Each row of the usage
 * response's "series" array gives one x label and two counts, and those counts become the two
 * plotted lines.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import company.thetool.everything.features.support.SupportLineChart
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Palette

@Composable
internal fun ColumnScope.UsageChart(loadingUsage: MutableState<Boolean>, usage: MutableState<SJ?>) {
    // The placeholder is 200 dp tall and the chart is 210 dp, so the column grows by 10 dp when
    // data arrives.
    if (loadingUsage.value) {
        Box(
            Modifier.fillMaxWidth().height(200.dp)
                .clip(ContinuousShape(10.dp)).background(Palette.oat)
        )
    } else {
        // If usage is null or the lookup gives no array, the chart gets no labels and two empty
        // series.
        val series = usage.value?.get("series")?.array ?: emptyList()
        val labels = series.map { it["label"].str }
        // Each series takes its chart colour, as the legend above shows it. A missing count plots as 0,
        // so each series has one point per label.
        val seriesPairs = listOf(
            ChartPalette.color(0) to series.map { (it["enrich"].int ?: 0).toDouble() },
            ChartPalette.color(1) to series.map { (it["verify"].int ?: 0).toDouble() },
        )
        // Y ticks are cut to whole numbers by toLong, so a tick at 12.7 is labelled 12.
        SupportLineChart(
            labels = labels,
            series = seriesPairs,
            modifier = Modifier.fillMaxWidth().height(210.dp),
            yLabel = { it.toLong().toString() },
        )
    }
}
