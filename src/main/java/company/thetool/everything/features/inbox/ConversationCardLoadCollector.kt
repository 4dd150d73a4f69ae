/*
 * A FlowCollector that reloads the thread into threadState and failedState on each Unit emission,
 * but only if mounted was true.
 */
package company.thetool.everything.features.inbox

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

/** Collector that reloads the thread on each emission while mounted. */
internal class ConversationCardLoadCollector(
    private val mounted: Boolean,
    private val convo: InboxConversation,
    private val threadState: MutableState<InboxThread?>,
    private val failedState: MutableState<String?>,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // mounted is a val captured at construction, so this collector never sees later changes to
        // it.
        if (mounted) {
            loadConversation(convo, threadState, failedState, true)
        }
    }
}
