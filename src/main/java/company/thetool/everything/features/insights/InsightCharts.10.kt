package company.thetool.everything.features.insights

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

// The Leaderboard chart: a column of bars, one per point (at most twelve),
// each sized by its value against the largest value.
@Composable
private fun Leaderboard(spec: J?, unit: String) {
    val points = spec?.get("points")?.array.orEmpty()
    // The largest value across all points, including any past the twelfth shown, sets the scale,
    // with a floor of 1.0 so that empty or sub-one data never divides by zero. Values 40 and 10
    // give bars of full and quarter width; a lone 0.5 gets half width.
    val max = (points.maxOfOrNull { it.get("value").num } ?: 1.0).coerceAtLeast(1.0)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        points.take(12).forEachIndexed { i, p ->
            val color = InsightPalette.color(i).copy(alpha = 0.25f)
            // Negative values clamp to an empty bar.
            val frac = (p.get("value").num / max).toFloat().coerceIn(0f, 1f)
            Box(modifier = Modifier.fillMaxWidth()) {
                // Declared before the Row and sized to match it, so the bar sits behind the text
                // at the row's own height.
                BoxWithConstraints(modifier = Modifier.matchParentSize()) {
                    Box(
                        modifier = Modifier
                            .width(maxWidth * frac)
                            .height(maxHeight)
                            .clip(ContinuousShape(6.dp))
                            .background(color),
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Fixed width keeps labels aligned across ranks one to twelve.
                    Text(
                        "${i + 1}",
                        style = Type.sans(10.sp, color = Palette.secondary),
                        modifier = Modifier.width(16.dp),
                    )
                    Text(
                        p.get("label").text.orEmpty(),
                        style = Type.sans(12.sp, weight = FontWeight.Medium, color = Palette.ink),
                        maxLines = 1,
                        modifier = Modifier.weight(1f),
                    )
                    // A unit in the spec overrides the caller's unit.
                    Text(
                        InsightFormat.metric(p.get("value").num, spec?.get("unit")?.text ?: unit),
                        style = Type.sans(12.sp, weight = FontWeight.SemiBold, color = Palette.ink),
                    )
                }
            }
        }
    }
}
