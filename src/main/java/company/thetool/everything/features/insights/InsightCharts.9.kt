package company.thetool.everything.features.insights

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Hairline
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

// -------------------------------------- table --------------------------------------

@Composable
private fun TableWidget(labels: List<J>, series: List<J>, unit: String) {
    // Values are matched to rows by position, so each series' points must be in the same order as
    // labels.
    Column {
        // Header row.
        Row(Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.Top) {
            // This takes the same weight as the row label below, so the series headers line up
            // over their value columns.
            Spacer(Modifier.weight(1f))
            // Headers share the 64.dp minimum width with the values so the columns line up.
            series.forEach { s ->
                Text(
                    s.get("label").text ?: "",
                    modifier = Modifier.widthIn(min = 64.dp),
                    textAlign = TextAlign.End,
                    style = Type.sans(11.sp, FontWeight.Medium, Palette.secondary),
                )
            }
        }
        // Data rows: one per label, one value column per series.
        labels.forEachIndexed { i, row ->
            Hairline()
            Row(Modifier.padding(vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(row.get("label").text ?: "", modifier = Modifier.weight(1f), style = Type.sans(13.sp, FontWeight.Medium, Palette.ink), maxLines = 1)
                series.forEach { s ->
                    val value = s.get("points").get(i).get("value").num
                    // A series' own unit overrides the table-wide unit; a missing label shows as
                    // empty text.
                    Text(
                        InsightFormat.metric(value, s.get("unit").text ?: unit),
                        modifier = Modifier.widthIn(min = 64.dp),
                        textAlign = TextAlign.End,
                        style = Type.sans(13.sp, color = Palette.ink),
                    )
                }
            }
        }
    }
}
