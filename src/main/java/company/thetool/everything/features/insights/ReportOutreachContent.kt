/*
 * Renders the sequence section of the outreach report from state that the caller owns. A search
 * field writes to query. A sideways-scrolling row holds the status filter and sort menu, which
 * write to status and sort. Below them is either an empty-state card or a table of linked sequence
 * names. Nothing here filters or sorts: the caller must derive visible from query, status and
 * sort, and only shows what arrives. Each row links through its own reportQuery value with nav.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.nav.AppNav

/** Per-sequence performance: search field and status/sort filters above the table. */
@Composable
internal fun ReportOutreachContent(
    report: J,
    visible: List<J>,
    query: MutableState<String>,
    statuses: List<String>,
    status: MutableState<String>,
    sort: MutableState<String>,
    nav: AppNav,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The subtitle depends on the report's "scope" field. A null scope means counts are per
        // person; any other value means workspace-wide activity.
        InsightSectionTitle(
            "Sequence Performance",
            if (report.get("scope").isNull) "Activity in this period, counted per person"
            else "Workspace-wide: sequence activity is not attributed to one person",
        )
        InsightSearchField(query.value, onChange = { query.value = it }, placeholder = "Search sequences...")
        // The horizontal scroll lets the two menus slide sideways when they don't fit the width.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Menu keys are the raw status strings and the labels are their capitalized forms.
            // Picking an option stores the raw key in status.
            ReportFilterMenu("Status", status.value, statuses.map { it to InsightFormat.capitalized(it) }) { status.value = it }
            // Each sort key pairs with the column title shown to the user, such as "opened" with
            // "Open %". The caller interprets the stored key.
            ReportSortMenu(
                selected = sort.value,
                options = listOf(
                    "name" to "Sequence",
                    "enrolled" to "Added",
                    "contacted" to "Contacted",
                    "opened" to "Open %",
                    "clicked" to "Click %",
                    "replied" to "Reply %",
                    "meetings" to "Meetings",
                    "completed" to "Finished",
                ),
            ) { sort.value = it }
        }

        // An empty visible list replaces the table with a card that quotes the current search
        // text.
        if (visible.isEmpty()) InsightEmptyCard("No sequence matches “${query.value}”.")
        else InsightTable {
            // A row without a name string renders an empty link text.
            visible.forEach { row ->
                ReportLinkText(row.get("name").getStr().orEmpty(), row.get("reportQuery"), nav)
            }
        }
    }
}
