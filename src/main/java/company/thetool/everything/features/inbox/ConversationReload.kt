package company.thetool.everything.features.inbox

import androidx.compose.runtime.MutableState

/**
 * Re-reads one open conversation after the workspace changed. Called from the
 * bus watcher inside a coroutine.
 */
internal suspend fun reloadConversation(
    conversation: InboxConversation,
    thread: MutableState<InboxThread?>,
    failed: MutableState<String?>,
) = conversationCardLoad(conversation, thread, failed, showLoading = true)
