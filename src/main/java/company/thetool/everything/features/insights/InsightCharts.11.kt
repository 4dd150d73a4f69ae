package company.thetool.everything.features.insights

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

/**
 * A readable text block. The text is split into paragraphs at blank lines; blank paragraphs are
 * dropped and each remaining one is shown as its own text.
 */
@Composable
private fun TextWidget(text: String?) {
    // Paragraphs are separated by a blank line.
    val blocks = (text ?: "").split("\n\n").filter { it.isNotBlank() }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Text that is null or only whitespace leaves no blocks and shows the placeholder instead.
        if (blocks.isEmpty()) Text(
            "Nothing written here yet.",
            style = Type.sans(14.sp, color = Palette.tertiary),
        )
        // Only an exact "\n\n" splits paragraphs, so "a\n\n\nb" gives "a" and "\nb".
        blocks.forEach { block ->
            Text(
                block,
                style = Type.sans(14.sp, color = Palette.ink.copy(alpha = 0.9f)),
            )
        }
    }
}

@Composable
private fun EmptyWidget(j: JsonNode) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 120.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
    ) {
        Text("Nothing to show yet", style = Type.sans(14.sp, color = Palette.secondary))
        // The first note's text is shown when present, otherwise the default sentence.
        val note = j.get("notes").get(0).text
            ?: "No activity matched this metric over the selected range."
        Text(
            note,
            textAlign = TextAlign.Center,
            style = Type.sans(11.sp, color = Palette.tertiary),
        )
    }
}

// --- Legend wrapping rows for multi-series charts. ---
@Composable
fun InsightSeriesLegend(data: JsonNode) {
    val series = data.get("series").array
    // A legend is only drawn for two or more series; a single-series chart shows none.
    if (series.size < 2) return
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The index picks the fallback colour, so series order decides the colour of any series
        // without a named one.
        series.forEachIndexed { i, s ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                // A named colour wins over the index-based one.
                Box(
                    modifier = Modifier
                        .size(6.dp)
                        .background(InsightPalette.named(s.get("color").text) ?: InsightPalette.color(i), CircleShape),
                )
                // A missing label shows as empty text, but the dot and total are still drawn.
                Text(s.get("label").text ?: "", style = Type.sans(11.sp, color = Palette.secondary))
                Text(
                    InsightFormat.metric(s.get("total").num, s.get("unit").text),
                    style = Type.sans(11.sp, FontWeight.SemiBold, Palette.ink),
                )
            }
        }
    }
}
