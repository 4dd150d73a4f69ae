package company.thetool.everything.features.agent

// Re-fetch the open chat after a send; the read itself lives in loadChat().
internal suspend fun AgentChatStore.reloadChat() { loadChat() }
