package company.thetool.everything.features.insights

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Hairline
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

import kotlin.collections.ArrayList
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

// Picks up to `max` evenly spread indices out of 0 until count.
fun axisTicks(count: Int, max: Int = 5): List<Int> {
    if (count <= 0) return emptyList()
    if (count <= max) return (0 until count).toList()
    // For count 10 and max 5, step is 2.25 and the ticks are 0, 2, 5, 7, 9. The first and last
    // indices are always kept.
    val step = (count - 1).toDouble() / (max - 1)
    return (0 until max).map { (it * step).roundToInt() }
}

// Round axis values (steps of 1, 2, 2.5, 5 or 10 times a power of ten) covering min(0, minValue)..maxValue.
fun niceTicks(maxValue: Double, minValue: Double = 0.0, desired: Int = 4): List<Double> {
    val lo = min(0.0, minValue); var hi = maxValue
    // A flat or inverted range is widened to 1 so raw stays positive and log10 is defined.
    if (hi <= lo) hi = lo + 1
    val raw = (hi - lo) / desired.toDouble()
    val mag = 10.0.pow(floor(log10(raw)))
    // raw / mag always lies in 1 until 10, so a step of at least raw is always found. For example,
    // hi 87, lo 0 and desired 4 give raw 21.75, mag 10 and step 25, so the ticks are 0, 25, 50,
    // 75, 100.
    val step = listOf(1.0, 2.0, 2.5, 5.0, 10.0).map { it * mag }.first { it >= raw }
    var v = floor(lo / step) * step; val end = ceil(hi / step) * step
    // The half-step slack keeps the last tick when repeated addition drifts just past end.
    val out = ArrayList<Double>(); while (v <= end + step / 2) { out.add(v); v += step }
    return out
}

@Composable
fun InsightTooltip(
    title: String,
    rows: List<Triple<Color?, String, String?>>,
    subtitle: String? = null,
    modifier: Modifier = Modifier
) {
    val shape = ContinuousShape(10.dp)
    // The shadow comes before the clip so it is drawn outside the clipped shape.
    Column(
        modifier
            .shadow(8.dp, shape, ambientColor = Color.Black.copy(alpha = 0.08f), spotColor = Color.Black.copy(alpha = 0.08f))
            .clip(shape)
            .background(InsightPalette.white)
            .border(1.dp, Palette.hairline, shape)
            .padding(horizontal = 10.dp, vertical = 7.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        if (title.isNotEmpty()) Text(title, style = Type.sans(11.sp, FontWeight.Medium, Palette.secondary))
        rows.forEach { (sw, name, value) ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                if (sw != null) Box(Modifier.size(7.dp).background(sw, CircleShape))
                Text(name, style = Type.sans(13.sp, FontWeight.Bold, Palette.ink))
                if (value != null) Text(value, style = Type.sans(10.sp, color = Palette.secondary), maxLines = 1)
            }
        }
        if (subtitle != null) {
            Hairline()
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                Text(subtitle, style = Type.sans(13.sp, FontWeight.Bold, Palette.ink))
                Text("Total", style = Type.sans(10.sp, color = Palette.secondary))
            }
        }
    }
}
