/*
 * Wraps the timing chart content in a titled card whose subtitle follows the basis toggle.
 * viewerTz is used only for that subtitle; everything else, including the shared MutableState
 * holders basis, metric, channel and hovered, is passed as-is to ReportTimingChartContent.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import company.thetool.everything.ui.kit.Icon
import kotlin.jvm.internal.Ref

@Composable
internal fun ReportTimingChart(
    viewerTz: String,
    basis: MutableState<String>,
    totals: J,
    halfSlots: Int,
    activeSlots: Int,
    peak: Ref.ObjectRef<Triple<Int, Int, Double>>,
    nounTitle: String,
    channels: List<Triple<String, String, Icon>>,
    metric: MutableState<String>,
    channel: MutableState<String>,
    hovered: MutableState<Pair<Int, Int>?>,
    grid: J,
    noun: String,
    minSends: Double,
    muted: Color,
    primary: Color,
    maxSends: Double,
    maxRate: Double,
    dashColor: Color,
) {
    // Any basis value other than "recipient" falls back to the viewer's time zone label.
    InsightChartCard(
        "When outreach goes out",
        if (basis.value == "recipient") "Each contact's own local time"
        else "Your time ($viewerTz)",
    ) {
        ReportTimingChartContent(
            totals, halfSlots, activeSlots, peak, nounTitle, channels, metric, basis, channel, hovered,
            grid, noun, minSends, muted, primary, maxSends, maxRate, dashColor,
        )
    }
}
