/*
 * Shows a bottom sheet of the records behind a report figure. Setting the shared inspect state to
 * null closes it. The loader and the search text are remembered per drilldown. A LaunchedEffect
 * fetches the records whenever the drilldown or the context changes. Filtering by the search text
 * happens on the device, over the records already returned. The LazyColumn always shows a title
 * and a description. Below them it shows a loading item until data arrives, and after that the
 * counts, then either the table or an empty message, and a note when the server holds more records
 * than it sent.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.Type

/**
 * The records behind a report figure: while [inspect] holds one, a sheet loads
 * /api/reports/drilldown for its metric (and audience) over the report's period and scope, searchable by name;
 * tapping a record closes the sheet and opens it.
 */
@Composable
internal fun ReportDrilldownSheet(inspect: MutableState<ReportDrilldown?>, ctx: ReportContext) {
    // While nothing is being inspected, nothing is composed. The remembered loader and query are
    // then dropped, so reopening starts fresh.
    val drill = inspect.value ?: return
    val nav = LocalNav.current
    // Both values are keyed on drill, so inspecting a different figure gets a new loader and
    // clears the search.
    val load = remember(drill) { InsightLoad() }
    val query = remember(drill) { mutableStateOf("") }
    val onDismiss = { inspect.value = null }
    // The audience part is added only when it is not empty. For example, metric "won" with no
    // audience gives "metric=won", and with audience "new" gives "metric=won&audience=new".
    val extra = "metric=${drill.metric}" + if (drill.audience.isNotEmpty()) "&audience=${drill.audience}" else ""
    LaunchedEffect(drill, ctx) { load.load("/api/reports/drilldown?" + ctx.query(extra)) }
    // Stays null until a load succeeds, so a failed load also leaves the sheet on the loading
    // item, which receives the loader.
    val data = load.json?.takeIf { load.ok }
    val isDeals = data?.get("record_type")?.text == "deals"
    val records = data?.get("records")?.array.orEmpty()
    // The search is trimmed and lower-cased, then matched as a substring of each record's
    // lower-cased drillName. "  ACME" matches "Acme Ltd". An empty term keeps every record.
    val term = query.value.trim().lowercase()
    val shown = records.filter { term.isEmpty() || drillName(it).lowercase().contains(term) }
    StandardSheet(onDismiss = onDismiss, skipPartiallyExpanded = true) {
        LazyColumn(
            Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = Metrics.gutter, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The server's label for the metric is used once data arrives. Until then the title
            // falls back to InsightFormat.words of the metric key.
            item(key = "title") {
                Text(
                    data?.get("metric")?.get("label")?.text ?: InsightFormat.words(drill.metric),
                    style = Type.sans(18.sp, FontWeight.SemiBold, Palette.ink),
                )
            }
            item(key = "description") { DrilldownDescription(data) }
            if (data == null) {
                item(key = "loading") { with(ReportDrilldownLoadContent(load)) { invoke() } }
            } else {
                item(key = "counts") { DrilldownCounts(data, isDeals, query) }
                // The empty item receives the full record list and the query along with it.
                if (shown.isEmpty()) item(key = "empty") { with(ReportDrilldownEmptyContent(records, query)) { invoke() } }
                else item(key = "records") { ReportDrilldownTable(shown, onDismiss, nav, isDeals) }
                // The note appears only when the server reports more records than the array holds,
                // for example a record_count of 250 against 100 records sent.
                if (data["record_count"].int > records.size) item(key = "more") { ReportDrilldownRecordNote(data) }
            }
        }
    }
}
