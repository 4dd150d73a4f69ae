/*
 * Lays out four headline totals in a grid with 14dp of horizontal spacing. It is an extension on
 * ColumnScope, so it can only be invoked inside a Column. The caller's badge lambda is invoked
 * only for the calls and meetings stats, using the keys given there.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal class SummaryGridContent(
    private val d: JsonNode,
    private val badge: @Composable (String) -> Unit,
) {
    @Composable
    fun ColumnScope.invoke() {
        InsightGrid(
            horizontalSpacing = 14.dp,
            items = listOf(
                @Composable { SummaryStat("Total Calls", d["dials"]["total"].num) { badge("calls_made") } },
                @Composable { SummaryStat("People Reached", d["people"]["total"].num) },
                @Composable { SummaryStat("Companies Reached", d["companies"]["total"].num) },
                @Composable { SummaryStat("Meetings Booked", d["dials"]["meetings"].num) { badge("meetings_booked") } },
            ),
        )
    }
}
