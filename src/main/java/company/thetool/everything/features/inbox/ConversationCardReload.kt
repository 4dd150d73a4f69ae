/*
 * Reloads the thread by calling loadConversation with the same true flag that
 * ConversationCardLoadCollector passes.
 */
package company.thetool.everything.features.inbox

import androidx.compose.runtime.MutableState

/** Reloads the conversation thread. */
internal suspend fun reloadConversation(
    convo: InboxConversation,
    threadState: MutableState<InboxThread?>,
    failedState: MutableState<String?>,
) {
    loadConversation(convo, threadState, failedState, true)
}
