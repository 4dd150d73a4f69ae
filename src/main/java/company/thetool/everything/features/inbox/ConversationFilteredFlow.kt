/*
 * Wraps a bus event flow so that each collector only receives the events that
 * ConversationFilterCollector lets through for one inbox conversation.
 */
package company.thetool.everything.features.inbox

import company.thetool.everything.data.WorkspaceBusEvent

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ConversationFilteredFlow(
    private val upstream: Flow<WorkspaceBusEvent>,
    private val conversation: InboxConversation,
) : Flow<WorkspaceBusEvent> {
    override suspend fun collect(collector: FlowCollector<WorkspaceBusEvent>) {
        // Each call to collect builds a new filter around its own collector.
        upstream.collect(ConversationFilterCollector(collector, conversation))
    }
}
