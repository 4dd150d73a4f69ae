/*
 * Builds the header of a drilldown list: a search field and a record count side by side, then an
 * explanatory callout when the figure is not exact. The query state belongs to the caller, and the
 * field writes each edit back into it. isDeals picks the hint text and the nouns used in the count
 * and the callout.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

@Composable
internal fun LazyItemScope.DrilldownCounts(data: J, isDeals: Boolean, query: MutableState<String>) {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // weight(1f) gives the field whatever width the count text leaves in the row.
            InsightSearchField(
                value = query.value,
                onChange = { query.value = it },
                hint = if (isDeals) "Search deals..." else "Search people...",
                modifier = Modifier.weight(1f),
            )
            val recordCount = data.get("record_count").int
            // Singular only at exactly 1: 1 with isDeals gives "1 deal", and 3 without gives "3
            // people".
            Text(
                "$recordCount ${if (recordCount == 1) if (isDeals) "deal" else "person" else if (isDeals) "deals" else "people"}",
                style = Type.sans(11.sp, tint = Palette.Secondary),
            )
        }
        // Inexact figures get an explanation of why they differ from the row count
        if (!data.get("exact").bool) {
            // A metric unit of "currency" picks currency formatting; any other unit gets count
            // formatting.
            val formattedTotal = if (data.get("metric").get("unit").text == "currency") InsightFormat.currency(data.get("total").num) else InsightFormat.count(data.get("total").num)
            // The label falls back to "This figure" when its text is null.
            InsightCallout("${data.get("metric").get("label").text ?: "This figure"} is $formattedTotal across ${data.get("record_count").int} ${if (isDeals) "deals" else "people"}. The figure and the row count measure different things, so they are meant to differ.")
        }
    }
}
