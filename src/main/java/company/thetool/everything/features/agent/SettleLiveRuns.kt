package company.thetool.everything.features.agent

import company.thetool.everything.data.Db
import company.thetool.everything.ui.kit.Toasts

// Mark the given runs cancelled. Guarded by status so a stop racing a natural
// finish can't clobber a real outcome.
internal suspend fun settleLiveRuns(code: String, finished: String, ids: Set<String>) {
  try {
    Db.from("claude_runs")
      .update(
        mapOf(
          "status" to "cancelled",
          "error_code" to code,
          "finished_at" to finished,
        ),
      )
      .`in`("id", ids.toList())
      .`in`("status", AgentRun.liveStatuses)
      .execute()
  } catch (e: Exception) {
    // Failure is only toasted, so callers can't tell whether any run was settled.
    Toasts.error("Failed to stop")
  }
}
