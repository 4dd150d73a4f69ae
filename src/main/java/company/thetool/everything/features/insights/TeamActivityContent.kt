package company.thetool.everything.features.insights

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key

import company.thetool.everything.ui.kit.EmptyNote

/** The team-activity body — the teammate selector, then the selected member's detail, else the empty / skeleton state. */
@Composable
internal fun ColumnScope.TeamActivityContent(
    members: List<J>,
    selected: J?,
    list: InsightLoad,
    selectedId: MutableState<String?>,
    period: MutableState<String>,
) {
    // Picking a teammate only writes the id back; the caller resolves it into the selected member.
    TeammatePicker(members, selected, list.response != null) { selectedId.value = it }
    // A selected member without an id falls through to the empty, failure or skeleton branches.
    val id = selected?.get("id")?.text
    // Order matters: a loaded response shows the empty card before any failure is checked.
    when {
        // Keyed by the member id so the detail state resets when another teammate is picked.
        selected != null && id != null -> key(id) {
            TeamMemberDetail(id, period.value, { period.value = it }, selected["name"].str)
        }
        list.response != null -> InsightEmptyCard("No teammates to show yet.")
        list.failure != null -> EmptyNote("Couldn't load your team", list.failure)
        else -> TeamMemberDetailSkeleton()
    }
}
