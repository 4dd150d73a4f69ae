/*
 * Decides whether each workspace bus event touches the open record and, if so, schedules a delayed
 * reload of the model. The pending Ref is shared across emit calls, so each later match sees the
 * job launched by the earlier one.
 */
package company.thetool.everything.features.records

import company.thetool.everything.data.WorkspaceBusEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

// Reloads this record when a workspace bus event may concern it, cancelling
// any reload still pending.
internal class ListenLiveCollector(
    val mine: Set<String>,
    val model: RecordDetailModel,
    val pending: Ref.ObjectRef<Job?>,
    val scope: CoroutineScope,
) : FlowCollector<WorkspaceBusEvent> {
    override suspend fun emit(e: WorkspaceBusEvent) {
        // An event for this record's own table counts only when ids is null or contains model.id;
        // other tables listed in mine always count.
        val relevant = (e.scope == "inbox" && e.entity == null) ||
            (e.entity != null && e.entity in mine &&
                (e.entity != model.entity.table || e.ids == null || model.id in e.ids))
        if (relevant) {
            pending.element?.cancel()
            // Storing the new job lets the next match cancel it during its 800 ms wait, so a burst
            // of events ends in one reload.
            pending.element = scope.launch { model.reloadAfterDelay() }
        }
    }
}
