package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import company.thetool.everything.features.automation.J

/** History timeline of the contract's audit entries, shown inside its card. */
@Composable
internal fun ColumnScope.AuditTimelineContent(
    auditState: MutableState<List<J>>,
    recipientsState: MutableState<List<J>>,
) {
    // Passes current snapshots, so writing a new list to either state recomposes the timeline.
    ContractAuditTimeline(auditState.value, recipientsState.value)
}
