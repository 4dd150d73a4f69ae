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
        // A draft typed while the send was suspended is kept after the sent text; the sent files
        // and mentions are put back ahead of anything staged or picked in the meantime.
        draft.value = join(text, draft.value)
        files.value = sent + files.value.filterNot { it in sent }
        mentions.value = picked + mentions.value.filterNot { it in picked }
    }
}
