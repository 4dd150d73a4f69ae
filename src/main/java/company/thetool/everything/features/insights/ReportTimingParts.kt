package company.thetool.everything.features.insights

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import kotlin.math.roundToInt

/** Day-of-week names by the server's day number (0 = Sunday). */
internal val dowLabel: Map<Int, String> = mapOf(0 to "Sun", 1 to "Mon", 2 to "Tue", 3 to "Wed", 4 to "Thu", 5 to "Fri", 6 to "Sat")

/** An hour of the day on a 12-hour clock: 0 gives "12am", 13 gives "1pm". */
internal fun timingHour(hour: Int): String {
    val h = ((hour % 24) + 24) % 24
    val twelve = if (h % 12 == 0) 12 else h % 12
    return "$twelve${if (h < 12) "am" else "pm"}"
}

/** A fraction as a whole percentage: 0.123 gives "12%". */
internal fun pct(fraction: Double): String = "${(fraction * 100).roundToInt()}%"

/** A titled list of timing picks, each with its rate and number of sends; [emptyText] when there are none. */
@Composable
internal fun ReportPickList(title: String, emptyText: String, picks: List<J>, noun: String, label: (J) -> String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title.uppercase(), style = Type.sans(10.sp, FontWeight.SemiBold, Palette.secondary))
        if (picks.isEmpty()) Text(emptyText, style = Type.sans(12.sp, color = Palette.tertiary))
        picks.forEach { pick ->
            Row {
                Text(label(pick), modifier = Modifier.weight(1f), style = Type.sans(13.sp, FontWeight.Medium, Palette.ink))
                Text(
                    "${pct(pick["rate"].num)} $noun · ${InsightFormat.count(pick["sends"].num)} sends",
                    style = Type.sans(12.sp, color = Palette.secondary),
                )
            }
        }
    }
}
