/*
 * Lays out the channel tab from values the caller has already computed. Visible is the list the
 * table shows, and rows is the full list, so the two differ once a search filters it. Columns
 * drive both the table and the sort menu, and d supplies the notes. The body never filters or
 * sorts anything itself: it only writes the caller's query and sortKey holders, so a new visible
 * list has to come back from upstream.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The channel scoreboard: search and sort controls, the channel table (or an
 * empty-state card), followed by the report's notes.
 */
@Composable
internal fun ReportChannelsTabBody(
    visible: List<J>,
    rows: List<J>,
    d: J,
    columns: List<Col>,
    query: MutableState<String>,
    sortKey: MutableState<String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        InsightSectionTitle(
            "Channel scoreboard",
            "Ranked by revenue. A dash means that channel is not in that half of the source lists.",
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            InsightSearchField(
                query.value,
                { query.value = it },
                "Search channels...",
                Modifier.weight(1f),
            )
            ReportSortMenu(
                sortKey.value,
                columns.map { it.key to it.label },
                { sortKey.value = it ?: "revenue" },
            )
        }
        // An empty visible list has two causes. If rows is also empty, no channels exist at all;
        // otherwise the search matched nothing, so the message quotes the query.
        if (visible.isEmpty()) {
            InsightEmptyCard(
                if (rows.isEmpty()) {
                    "No channels yet. Add the initiatives you run to the source lists on people and deals, then tag records with them."
                } else {
                    "No channel matches \u201c${query.value}\u201d."
                },
            )
        } else {
            InsightTable {
                // Header of column labels, then one line per visible channel.
                Row { columns.forEach { Text(it.label) } }
                // Cells are looked up by each column's key in the same order as the header, so
                // labels and values stay aligned.
                visible.forEach { row ->
                    Row { columns.forEach { col -> Text(row.get(col.key).str) } }
                }
            }
        }
        // Notes come last, one per entry of d's notes array, whether or not the table showed.
        d.get("notes").array.forEach { InsightNote(it.str) }
    }
}
