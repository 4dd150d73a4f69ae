package company.thetool.everything.features.agent

/**
 * Returns whatever loadChats returns, and must run inside a coroutine.
 */
private suspend fun reloadChats(s: AgentChatStore) = s.loadChats()
