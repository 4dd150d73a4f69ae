package company.thetool.everything.features.agent

import androidx.compose.runtime.MutableState

internal suspend fun sendAgentMessage(
    store: AgentChatStore,
    text: String,
    sent: List<AgentChatStore.PendingFile>,
    picked: List<AgentRunMention>,
    files: MutableState<List<AgentChatStore.PendingFile>>,
    draft: MutableState<String>,
    mentions: MutableState<List<AgentRunMention>>,
) {
    // Restore the text, staged files and mention pins if the send was rejected.
    if (!store.send(text, sent, picked)) {
        // The sent values overwrite whatever these states hold now, including anything typed while
        // the send was suspended.
        draft.value = text
        files.value = sent
        mentions.value = picked
    }
}
