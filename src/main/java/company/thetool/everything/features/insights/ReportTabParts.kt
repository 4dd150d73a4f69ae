package company.thetool.everything.features.insights

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Stage rows: each (label, amount, text) as a bar against the largest amount, in [color]. */
@Composable
fun ReportStageBars(stages: List<Triple<String, Double, String>>, color: Color) {
    val max = stages.maxOfOrNull { it.second }?.coerceAtLeast(1.0) ?: 1.0
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        stages.forEach { (label, amount, text) ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(label, modifier = Modifier.weight(1f), style = Type.sans(13.sp, FontWeight.Medium, Palette.ink))
                    Text(text, style = Type.sans(12.sp, color = Palette.secondary))
                }
                InsightBar(amount / max, color)
            }
        }
    }
}

/** A row's name that opens the report it links to ([reportQuery] holds its query). */
@Composable
fun ReportLinkText(text: String, reportQuery: J, nav: AppNav) {
    val query = reportQuery.text
    Text(
        text,
        modifier = Modifier.fillMaxWidth()
            .then(if (query != null) Modifier.tap { nav.open(if (query.startsWith("/")) query else "/reports?$query") } else Modifier)
            .padding(14.dp),
        style = Type.sans(14.sp, FontWeight.Medium, if (query != null) Palette.ink else Palette.secondary),
    )
}

/** One bucket of a member's activity: its label, then what happened in it. */
@Composable
fun BucketDetail(label: String, parts: List<String>) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(label, style = Type.sans(12.sp, FontWeight.Medium, Palette.ink))
        Text(if (parts.isEmpty()) "-" else parts.joinToString(" · "), style = Type.sans(12.sp, color = Palette.secondary))
    }
}

/** A bucket's label by its start day: the month for a monthly grain, else the day. */
fun bucketLabel(start: String?, grain: String): String {
    val day = start?.let(InsightDate::day) ?: return ""
    val pattern = if (grain == "month") "MMM yyyy" else "d MMM"
    return day.format(DateTimeFormatter.ofPattern(pattern, Locale.US))
}

/** The best-time card before any slot has enough sends: the first commit's note. */
internal class ReportTimingBestEmpty(private val minSends: Double) {
    @Composable
    operator fun invoke(scope: ColumnScope) = scope.ReportTimingMinSendsNote(minSends)
}

/** The recent payments: company, status and date over the amount; [query] names an empty search. */
internal fun ReportRevenueTabTable(shown: List<J>, query: MutableState<String>): @Composable ColumnScope.() -> Unit = {
    if (shown.isEmpty()) InsightNone(if (query.value.isBlank()) "No payments in this period." else "No payment matches “${query.value}”.")
    shown.forEachIndexed { i, p ->
        if (i > 0) InsightRule()
        val company = p["companies"].one
        val paid = p["paid_at"].date ?: p["created_at"].date
        Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(company["name"].text ?: "Payment", style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
                Text(
                    listOfNotNull(InsightFormat.capitalized(p["status"].str), paid?.let { InsightFormat.dayMonth(it) }).joinToString(" · "),
                    style = Type.sans(12.sp, color = paymentColor(p["status"].text)),
                )
            }
            Text(InsightFormat.currency(p["amount"].num), style = Type.sans(14.sp, FontWeight.SemiBold, Palette.ink))
        }
    }
}


/**
 * The reply sources: each channel's replies against all replies, then the replies awaiting
 * review, which open the review sheet.
 */
@Composable
internal fun ReplySourcesBody(
    totalReplies: Double,
    dataset: J,
    totalSeg: Double,
    seg: J,
    channels: List<Triple<String, company.thetool.everything.ui.kit.Icon, String>>,
    reviewOpenState: MutableState<Boolean>,
    reach: String,
    replied: Double,
    base: Double,
    funnel: J,
) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        channels.forEach { (key, icon, label) ->
            val n = dataset[key].num
            ReportFunnelStage(icon, label, n, totalReplies, rate = InsightFormat.rate(n, totalReplies))
        }
    }
    if (totalSeg > 0.0) {
        Text(
            "${InsightFormat.count(totalSeg)} of ${InsightFormat.count(replied)} replies from $reach to review",
            modifier = Modifier.fillMaxWidth().tap { reviewOpenState.value = true }.padding(vertical = 8.dp),
            style = Type.sans(12.sp, FontWeight.Medium, Palette.ink),
        )
    }
}
