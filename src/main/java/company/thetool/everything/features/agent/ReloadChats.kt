/*
 * Reloads the chat list by handing the work to the store's loadChats.
 */
package company.thetool.everything.features.agent

internal suspend fun reloadChats(s: AgentChatStore) = s.loadChats()
