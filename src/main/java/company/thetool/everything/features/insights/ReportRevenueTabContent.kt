/*
 * Composes the recent-payments section by reading each control's current value from a MutableState
 * and writing user choices straight back into it, so the caller that owns those states sees every
 * change. The rows to display arrive as the ready-made shown list, and the query state is also
 * forwarded to the table.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import kotlin.collections.listOf

/** Recent payments section: search field, status filter, sort menu and the payments table. */
internal class ReportRevenueTabContent(
    private val query: MutableState<String>,
    private val statuses: List<String>,
    private val status: MutableState<String>,
    private val sort: MutableState<String>,
    private val shown: List<J>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            InsightSectionTitle("Recent Payments")
            InsightSearchField(query.value, { query.value = it }, "Search payments...")
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Each raw status string is kept as the value stored into status, paired with a
                // capitalized label for display.
                ReportFilterMenu("Status", status.value, statuses.map { it to InsightFormat.capitalized(it) }) { status.value = it }
                // The first element of each pair is the key stored into sort; the second is the
                // menu label.
                ReportSortMenu(sort.value, listOf("amount" to "Amount", "status" to "Status", "date" to "Date")) { sort.value = it }
            }
            InsightTable(ReportRevenueTabTable(shown, query))
        }
    }
}
