/*
 * Renders the team tab of a report from a JSON-like payload d. It keeps only active members and
 * narrows them by the search text and member filter held in shared MutableState fields. It then
 * feeds them to a trend chart and a sortable roster table. Menus and pickers write straight back
 * into those fields, so each change recomposes invoke and recomputes every derived list. The
 * series choice decides which column indices are summed into chart lines and the total, while the
 * channel choice decides which column indices the table receives.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.PickerOption

/**
 * Most fields are MutableState objects that the menus here write and invoke reads, so a selection
 * lasts as long as the state objects the caller passes in.
 */
internal class ReportTeamTabContent(
    private val channel: MutableState<String>,
    private val series: MutableState<String>,
    private val groupLabels: Map<String, String>,
    private val search: MutableState<String>,
    private val memberFilter: MutableState<String>,
    private val sort: MutableState<String?>,
    private val shown: MutableState<Set<String>?>,
    private val timeframe: @Composable () -> Unit,
    private val relationship: MutableState<String?>,
    private val conversation: MutableState<String?>,
    private val expanded: MutableState<String?>,
    private val audience: String,
    private val inspect: MutableState<ReportDrilldown?>,
    private val goals: ReportGoals,
) {
    @Composable
    operator fun invoke(d: J) {
        val columns = d["columns"].array
        val members = d["members"].array.filter { it["active"].bool }
        val grain = d["grain"].text ?: "week"
        val rangeLabel = d["range"]["label"].text.orEmpty()
        // Colors are assigned by position among active members before any search or filter, so a
        // member keeps the same color when rows narrow; a member without user_id is keyed under an
        // empty string.
        val palette = members.mapIndexed { i, m -> m["user_id"].text.orEmpty() to InsightPalette.color(i) }.toMap()

        // Channel: team scope by column group ("accounts" columns carry through both).
        val scoped = if (channel.value.isEmpty()) {
            columns.indices.toList()
        } else {
            // Example: channel "email" keeps columns of group "email" plus every "accounts"
            // column; if nothing matches, all columns are kept rather than leaving the table
            // empty.
            columns.indices.filter { columns[it]["group"].text == channel.value || columns[it]["group"].text == "accounts" }
                .ifEmpty { columns.indices.toList() }
        }
        // The "__effort__" value picks every column flagged effort; any other value picks columns
        // whose key equals it, and an unknown key gives an empty pick, so every chart line and the
        // total become zero.
        val effort = series.value == "__effort__"
        val pick = if (effort) columns.indices.filter { columns[it]["effort"].bool }
            else columns.indices.filter { columns[it]["key"].text == series.value }
        val seriesOptions = listOf("__effort__" to "All outreach") + columns.map {
            val grp = it["group"].text.orEmpty()
            val key = it["key"].text.orEmpty()
            // Example: group "linkedin" mapped to "LinkedIn" with label "Replies" gives "LinkedIn
            // Replies"; a group with no entry leaves just the label after trim.
            val label = if (grp == "accounts") it["label"].str else "${groupLabels[grp].orEmpty()} ${it["label"].str}".trim()
            key to label
        }
        // The search is a case-insensitive substring match on the name after trimming; a blank
        // search and an empty member filter each let every member through.
        val searchTerm = search.value.trim().lowercase()
        val rows = members
            .filter { m ->
                (searchTerm.isEmpty() || m["name"].str.lowercase().contains(searchTerm)) &&
                    (memberFilter.value.isEmpty() || m["user_id"].text == memberFilter.value)
            }
        fun total(m: J, i: Int) = m["totals"][i].num
        // A null set means no selection has been made, so every member is drawn.
        fun isShown(id: String) = shown.value == null || shown.value!!.contains(id)

        val labels = d["buckets"].array.map { bucketLabel(it["start"].text, grain) }
        // A null sort keeps payload order, and "name" sorts by lowercase name ascending. Any other
        // value is looked up as a column key and sorts by that column's total, highest first; an
        // unknown key leaves the order unchanged.
        val sorted = when {
            sort.value == null -> rows
            sort.value != "name" -> {
                val si = columns.indexOfFirst { it["key"].text == sort.value }
                if (si < 0) rows else rows.sortedByDescending { it["totals"][si].num }
            }
            else -> rows.sortedBy { it["name"].str.lowercase() }
        }

        // Built from rows, not sorted, so line order follows payload order; members without
        // user_id are left out of the chart but still reach the table.
        val chartRows = rows
            .filter { it["user_id"].text != null && isShown(it["user_id"].text!!) }
            .map { m ->
                val id = m["user_id"].text!!
                InsightSeries(
                    id,
                    m["name"].str,
                    palette[id] ?: InsightPalette.color(0),
                    d["buckets"].array.indices.map { i -> pick.sumOf { m["values"][i][it].num } },
                )
            }
        // Sums totals over every filtered row, including members left out of the chart by shown.
        val seriesTotal = rows.sumOf { m -> pick.sumOf { total(m, it) } }
        // Falls back to the default title when the stored series matches no option.
        val seriesTitle = seriesOptions.firstOrNull { it.first == series.value }?.second ?: "All outreach"
        val total = d["members"].array.size
        // Counts inactive members: 5 in the payload with 3 active gives 2.
        val hidden = total - members.size

        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // With no active members, only the timeframe picker and an empty card appear, pushed
            // to the right by the weighted spacer; the hidden-members note is suppressed by its
            // own check below.
            if (members.isEmpty()) {
                Row {
                    Spacer(Modifier.weight(1f))
                    timeframe()
                }
                InsightEmptyCard(
                    "No LinkedIn or email activity in ${rangeLabel.lowercase()}. " +
                        "Connect LinkedIn and Gmail, and this fills in as the team reaches out.",
                )
            } else {
                // Team trend: one line per shown member, for the picked metric.
                if (rows.isNotEmpty()) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        InsightSectionTitle(seriesTitle, "$rangeLabel, by $grain")
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            timeframe()
                            InsightPickerLabel(
                                options = seriesOptions.map { PickerOption(it.first, it.second) },
                                selected = series.value,
                                kind = "metric",
                                onSelected = { series.value = it },
                            )
                        }
                        InsightCard(
                            content = ReportTeamTabSeriesCard(labels, chartRows, rows, pick, palette, seriesTotal, shown),
                        )
                    }
                }

                // Member roster: search, filters, sort and table.
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    InsightSectionTitle(
                        "Activity by member",
                        "$rangeLabel, across LinkedIn and email" +
                            if (rows.size != members.size) " · ${rows.size} of ${members.size} shown" else "",
                    )
                    InsightSearchField(search.value, { search.value = it }, "Search members...")
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        ReportFilterMenu(
                            label = "Member",
                            selected = memberFilter.value,
                            options = members.map { it["user_id"].text.orEmpty() to it["name"].str },
                            onSelected = { memberFilter.value = it },
                        )
                        ReportFilterMenu(
                            label = "Channel",
                            selected = channel.value,
                            options = listOf("linkedin" to "LinkedIn", "email" to "Email"),
                            onSelected = { channel.value = it },
                        )
                        ReportFilterMenu(
                            label = "Relationship",
                            selected = relationship.value,
                            options = listOf("prospect" to "Prospects", "customer" to "Customers"),
                            onSelected = { relationship.value = it },
                        )
                        ReportFilterMenu(
                            label = "Conversation",
                            selected = conversation.value,
                            options = listOf(
                                "cold" to "Cold (never written to us)",
                                "ongoing" to "Ongoing (has written before)",
                            ),
                            onSelected = { conversation.value = it },
                        )
                        ReportSortMenu(
                            selected = sort.value,
                            options = listOf("name" to "Member") + columns.map { it["key"].text.orEmpty() to it["label"].str },
                            onSelected = { sort.value = it },
                        )
                    }
                    // Since members is non-empty here, this is reached only when the search or
                    // member filter removes everyone.
                    if (sorted.isEmpty()) {
                        InsightEmptyCard("No member matches this search or these filters.")
                    } else {
                        InsightTable(
                            ReportTeamTabTable(sorted, expanded, palette, scoped, columns, audience, inspect, goals, grain, labels),
                        )
                    }
                }
            }

            if (hidden > 0 && members.isNotEmpty()) {
                // Example: hidden 1 reads "1 member ... is hidden", and hidden 3 reads "3 members
                // ... are hidden".
                InsightNote("$hidden ${if (hidden == 1) "member" else "members"} with no activity in this window ${if (hidden == 1) "is" else "are"} hidden.")
            }
            // Payload notes are rendered in every case, even when no member is active.
            d["notes"].array.forEach { n -> InsightNote(n.str) }
        }
    }

    /**
     * Returns the index of the column whose key equals c's rate_of, or null when c has no rate_of
     * or no column carries that key.
     */
    private fun rateHint(columns: List<J>, c: J): Int? {
        val of = c["rate_of"].text ?: return null
        return columns.indexOfFirst { it["key"].text == of }.takeIf { it >= 0 }
    }
}
