/*
 * Loads up to 200 runs of one chat, oldest first; errors reach the caller.
 */
package company.thetool.everything.features.agent

import company.thetool.everything.data.Db

internal suspend fun runsRequest(chatId: String): List<AgentRun> =
  Db.from("claude_runs")
    .select("*")
    .eq("chat_id", chatId)
    .order("created_at", true)
    .limit(200)
    .execute()
    .list(AgentRun.serializer())
