/*
 * Fetches up to 50 runs whose status is in AgentRun.liveStatuses, in no set order; any failure
 * yields an empty list.
 */
package company.thetool.everything.features.agent

import company.thetool.everything.data.Db

internal suspend fun liveRequest(): List<AgentRun> =
  runCatching {
    Db.from("claude_runs")
      .select("id,chat_id,status,expires_at,heartbeat_at,claimed_at,created_at")
      .`in`("status", AgentRun.liveStatuses)
      .limit(50)
      .execute()
      .list(AgentRun.serializer())
  }.getOrDefault(emptyList())
