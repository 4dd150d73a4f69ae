/*
 * Loads a chat's events by delegating to AgentChatStore.loadChatEvents.
 */
package company.thetool.everything.features.agent

internal suspend fun eventsRequest(chatId: String): List<AgentRunEvent> =
  AgentChatStore.loadChatEvents(chatId)
