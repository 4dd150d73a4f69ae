package company.thetool.everything.features.insights

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

@Composable
private fun NumberWidget(result: J, payload: J?, unit: String) {
    val direction = payload?.get("direction")?.text
    // Any other direction, or no payload at all, treats a rise as good.
    val lowerIsBetter = direction == "lower_is_better"
    Column(
        Modifier.padding(vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
            Text(
                text = InsightFormat.metric(result.get("total").num, unit),
                style = Type.sans(34.sp, FontWeight.SemiBold, Palette.ink),
            )
            // The change badge appears only when the result carries change_pct.
            result.get("change_pct").double?.let { InsightChange(it, lowerIsBetter) }
        }
        val label = payload?.get("label")?.text ?: "Metric"
        val period = result.get("range").get("label").text
        // A missing range label leaves the period part empty.
        Text("$label · ${period ?: ""}", style = Type.sans(12.sp, color = Palette.secondary))
        // This line is shown only when previous_total is present.
        result.get("previous_total").double?.let {
            Text("Previous period: ${InsightFormat.metric(it, unit)}", style = Type.sans(11.sp, color = Palette.tertiary))
        }
    }
}

@Composable
private fun ProgressWidget(result: J, payload: J?, unit: String) {
    // A target of zero or less shows "no target" and 0%. Example: total 45 of target 60 gives 75%;
    // total 90 gives 150, shown as 100.
    val target = result.get("target").num
    // Percentage of the target reached, rounded and capped at 100
    val percent = if (target > 0) minOf(100.0, Math.round(result.get("total").num / target * 100).toDouble()) else 0.0
    Column(
        Modifier.padding(vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
            Text(InsightFormat.metric(result.get("total").num, unit), style = Type.sans(28.sp, FontWeight.SemiBold, Palette.ink))
            Spacer(Modifier.weight(1f))
            Text(
                "of ${if (target > 0) InsightFormat.metric(target, unit) else "no target"}",
                style = Type.sans(12.sp, color = Palette.secondary),
            )
        }
        // The percent is scaled back to a fraction, so 75% passes 0.75.
        InsightBar(percent / 100, InsightPalette.color(0), 1.0, 8.dp)
        val label = payload?.get("label")?.text ?: "Metric"
        val period = result.get("range").get("label").text
        Text("${percent.toInt()}% · $label · ${period ?: ""}", style = Type.sans(12.sp, color = Palette.secondary))
    }
}
