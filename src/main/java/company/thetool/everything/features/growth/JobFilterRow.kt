/*
 * Builds the status filter bar of the jobs list as a lazy list item. It is a horizontally
 * scrollable row with an "All" chip, followed by one chip for each status that has jobs. Each chip
 * shows a count taken from data.jobs. A chip is selected when its status value equals the result
 * of getStatusFilter. Tapping a chip passes the shared statusFilter state to setStatusFilter, with
 * null for All and with the status value otherwise.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.Metrics

internal class JobFilterRow(private val data: JobsData, private val statusFilter: MutableState<String?>) : Function3<LazyItemScope, Composer, Int, Unit> {

    override fun invoke(scope: LazyItemScope, composer: Composer, i: Int) {
        // Skips the whole row when the change flags and the composer allow it, keeping the chips
        // from the previous composition.
        if ((i and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -681594433,
                    i,
                    -1,
                    "company.thetool.everything.features.growth.JobsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (JobsScreen.kt:212)"
                )
            }
            // The row scrolls so that any number of chips fits. Because the gutter padding comes
            // after the scroll modifier, it scrolls along with the chips.
            Row(
                Modifier.fillMaxWidth()
                    .horizontalScroll(rememberScrollState(0, composer, 0, 1))
                    .padding(horizontal = Metrics.gutter),
                Arrangement.spacedBy(8.dp),
                Alignment.Top,
                { _: RowScope, _: Composer, _: Int ->
                    val size = data.jobs.size
                    // All is selected only while no filter is set, that is, while the stored value
                    // is null.
                    val allSelected = getStatusFilter(statusFilter) == null
                    composer.startReplaceGroup(1007424270)
                    var onAll = composer.rememberedValue()
                    if (onAll === Composer.Empty) {
                        onAll = { setStatusFilter(statusFilter, null) }
                        composer.updateRememberedValue(onAll)
                    }
                    @Suppress("UNCHECKED_CAST")
                    val onAllAction = onAll as () -> Unit
                    composer.endReplaceGroup()
                    // The All chip has no status and counts every job: jobs with statuses a, a, b
                    // give 3.
                    StatusChip(null, "All", size, allSelected, onAllAction, composer, 24630)
                    composer.startReplaceGroup(1007426786)
                    for (status in data.statuses) {
                        // Jobs are matched on status.value. With jobs a, a, b and statuses a, b,
                        // c, the counts are 2, 1 and 0, so c gets no chip.
                        val count = data.jobs.count { it.status == status.value }
                        // This group is opened and closed for every status, whether or not a chip
                        // is emitted, so the start and end calls stay balanced on each pass.
                        composer.startReplaceGroup(1007431119)
                        // Only statuses that have at least one job get a chip.
                        if (count > 0) {
                            val label = status.label
                            val selected = getStatusFilter(statusFilter) == status.value
                            composer.startReplaceGroup(-688468784)
                            val changed = composer.changed(status)
                            var onSelect = composer.rememberedValue()
                            // A changed status object forces a new lambda. The stored one captured
                            // the previous status.value and would set the wrong filter.
                            if (changed || onSelect === Composer.Empty) {
                                onSelect = { setStatusFilter(statusFilter, status.value) }
                                composer.updateRememberedValue(onSelect)
                            }
                            @Suppress("UNCHECKED_CAST")
                            val onSelectAction = onSelect as () -> Unit
                            composer.endReplaceGroup()
                            StatusChip(status, label, count, selected, onSelectAction, composer, 0)
                        }
                        composer.endReplaceGroup()
                    }
                    composer.endReplaceGroup()
                },
                composer,
                48,
                0
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
