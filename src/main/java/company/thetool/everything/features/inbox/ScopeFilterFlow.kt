/*
 * Wraps a bus flow so that each collection collects the upstream and forwards only events whose
 * scope is inbox or email, keeping upstream order.
 */
package company.thetool.everything.features.inbox

import company.thetool.everything.data.WorkspaceBusEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Filters the workspace bus to the scopes the inbox cares about. */
internal class ScopeFilterFlow(
    private val upstream: Flow<WorkspaceBusEvent>,
) : Flow<WorkspaceBusEvent> {
    /**
     * Each collect call starts a new upstream collection.
     */
    public override suspend fun collect(collector: FlowCollector<WorkspaceBusEvent>) {
        upstream.collect(
                object : FlowCollector<WorkspaceBusEvent> {
                    public override suspend fun emit(value: WorkspaceBusEvent) {
                        // Matching is exact string equality, so any other scope, including a
                        // differently cased one, is silently dropped.
                        if (value.scope == "inbox" || value.scope == "email") {
                            collector.emit(value)
                        }
                    }
                }
        )
    }
}
