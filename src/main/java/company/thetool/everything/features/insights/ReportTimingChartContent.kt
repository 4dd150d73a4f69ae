/*
 * Draws the timing heat map and the status line under it, scaling each cell against the maxima and
 * threshold the caller works out beforehand. While drawing, it writes the peak holder and reads
 * hovered, so one tap recomposes the grid and the line together.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import kotlin.jvm.internal.Ref

/**
 * The week as a heat map: a row per day (grid[dow]), a cell per half-hour slot (grid[dow][slot], its "sends" and
 * "rate", or the picked [channel]'s object inside it). [metric] "volume" shades by sends against [maxSends], else by
 * rate against [maxRate] ([nounTitle] and [channels] are the controls' words, drawn above the card); a slot under [minSends] sends is drawn empty with a [dashColor] edge. The strongest slot
 * goes into [peak]; a tapped slot into [hovered], told in the line under the grid.
 */
@Composable
internal fun ReportTimingChartContent(
    totals: J,
    halfSlots: Int,
    activeSlots: Int,
    peak: Ref.ObjectRef<Triple<Int, Int, Double>>,
    nounTitle: String,
    channels: List<Triple<String, String, Icon>>,
    metric: MutableState<String>,
    basis: MutableState<String>,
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
    // When a channel is picked and present in the cell, its sub-object supplies the values; an
    // empty channel or a missing key uses the cell itself. The status line reads through the same
    // lookup.
    fun cell(dow: Int, slot: Int): J = grid[dow][slot].let { c -> if (channel.value.isNotEmpty() && c[channel.value].exists) c[channel.value] else c }
    val bySends = metric.value == "volume"
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        (0 until 7).forEach { dow ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(dowLabel[dow].orEmpty(), modifier = Modifier.width(32.dp), style = Type.sans(10.sp, color = Palette.secondary))
                Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(1.dp)) {
                    (0 until halfSlots).forEach { slot ->
                        val c = cell(dow, slot)
                        val sends = c["sends"].num
                        val value = if (bySends) sends else c["rate"].num
                        // Sends decide whether a slot counts at all, in both metrics.
                        val enough = sends >= minSends
                        // The comparison is strict, so on ties the first slot scanned, by earliest
                        // day and then earliest slot, keeps the peak; nothing at or below the
                        // holder's starting value replaces it.
                        if (enough && value > peak.element.third) peak.element = Triple(dow, slot, value)
                        val scale = if (bySends) maxSends else maxRate
                        // For example, value 30 against scale 120 gives alpha 0.25, while value 1
                        // gives 0.0083, which is lifted to 0.08 so a slot with enough sends never
                        // vanishes, even at zero. Too few sends or a zero scale draws it muted.
                        val shade = if (!enough || scale <= 0) 0f else (value / scale).toFloat().coerceIn(0.08f, 1f)
                        val shape = RoundedCornerShape(2.dp)
                        Box(
                            Modifier.weight(1f).height(14.dp)
                                .background(if (shade > 0f) primary.copy(alpha = shade) else muted, shape)
                                .then(if (!enough) Modifier.border(0.5.dp, dashColor, shape) else Modifier)
                                .then(if (hovered.value == dow to slot) Modifier.border(1.dp, Palette.ink, shape) else Modifier)
                                .tap { hovered.value = if (hovered.value == dow to slot) null else dow to slot },
                        )
                    }
                }
            }
        }
        val at = hovered.value
        // With nothing hovered, the line sums the week; with 48 slots it reads "n of 336 slots
        // active" plus the totals' sends and rate.
        val told = if (at != null) {
            // Slots map to hours by integer division: with 48 slots, slot 19 gives 19 * 24 / 48 =
            // 9, and so does slot 18. coerceAtLeast(1) keeps a zero slot count from dividing by
            // zero.
            val c = cell(at.first, at.second)
            "${dowLabel[at.first].orEmpty()} ${timingHour(at.second * 24 / halfSlots.coerceAtLeast(1))}: " +
                "${InsightFormat.count(c["sends"].num)} sends · ${pct(c["rate"].num)} $noun"
        } else {
            "$activeSlots of ${7 * halfSlots} slots active · ${InsightFormat.count(totals["sends"].num)} sends · ${pct(totals["rate"].num)} $noun"
        }
        Text(told, modifier = Modifier.fillMaxWidth(), style = Type.sans(11.sp, color = Palette.secondary))
    }
}
