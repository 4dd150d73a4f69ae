package company.thetool.everything.features.insights

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.Type

@Composable
private fun CallFunnelStage(
    label: String,
    count: Double,
    maxCount: Double,
    parentCount: Double? = null,
    suffix: String = "",
    success: Boolean = false,
) {
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text(label, Modifier.weight(1f), style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
            Text(InsightFormat.count(count), style = Type.sans(16.sp, FontWeight.Bold, Palette.ink))
            if (parentCount != null) {
                Text(
                    text = if (parentCount > 0) "${Math.round((count / parentCount) * 100)}% $suffix" else "- $suffix",
                    modifier = Modifier.widthIn(min = 96.dp),
                    style = Type.sans(11.sp, color = Palette.secondary),
                    textAlign = TextAlign.End,
                )
            }
        }
        // Keep a sliver of bar visible for any non-zero count.
        val pct = if (maxCount > 0) maxOf(count / maxCount, if (count > 0) 0.04 else 0.0) else 0.0
        // Example: count 1 with maxCount 100 gives 0.01, raised to 0.04. A zero count or zero
        // maxCount gives 0.
        InsightBar(pct, if (success) InsightPalette.chartSuccess else InsightPalette.baseline, alpha = if (success) 0.7 else 0.45)
    }
}

@Composable
private fun ReportCompanyPicker(
    companies: List<J>,
    selected: String?,
    onDismiss: () -> Unit,
    onPick: (String) -> Unit,
) {
    // The query lives in remember, so it clears whenever the sheet leaves composition.
    var query by remember { mutableStateOf("") }
    val normalized = query.lowercase()
    // An empty query keeps every company. Otherwise match case-insensitively against name and
    // domain joined by a space.
    val filtered = companies.filter { company ->
        normalized.isEmpty() || "${company.get("name").str} ${company.get("domain").str}".lowercase().contains(normalized)
    }
    StandardSheet(onDismiss = onDismiss) {
        SheetHeader("Company", onDismiss)
        InsightSearchField(
            value = query,
            onValueChange = { query = it },
            placeholder = "Search companies...",
            modifier = Modifier.padding(Metrics.gutter),
        )
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = Metrics.gutter, vertical = 4.dp),
        ) {
            // Offered only while a company is selected, so an unfiltered report never shows a
            // redundant reset row.
            if (selected != null) {
                item {
                    InsightPickerRow(
                        title = "All companies",
                        selected = false,
                        onClick = {
                            onPick(ReportCompanyAllValue)
                            onDismiss()
                        },
                    )
                }
            }
            // The "All companies" row still shows above this message when nothing matches.
            if (filtered.isEmpty()) {
                item {
                    InsightFlatCard(Modifier.padding(vertical = 8.dp)) {
                        Text(InsightEmpty.NoMatches, style = Type.sans(13.sp, color = Palette.secondary))
                    }
                }
            }
            // Keys must be unique: LazyColumn throws on duplicate keys, so two companies with the
            // same id break the list.
            items(filtered, key = { it.get("id").str }) { company ->
                val id = company.get("id").str
                // A pick reports the id first, then closes the sheet.
                InsightPickerRow(
                    title = company.get("name").str.ifEmpty { InsightEmpty.Unnamed },
                    subtitle = company.get("domain").str.takeIf { it.isNotEmpty() },
                    selected = selected == id,
                    onClick = {
                        onPick(id)
                        onDismiss()
                    },
                )
            }
        }
    }
}
