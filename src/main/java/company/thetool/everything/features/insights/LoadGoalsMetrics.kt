/*
 * Fetches goal metrics JSON; any failure yields null instead of throwing.
 */
package company.thetool.everything.features.insights

internal suspend fun loadGoalsMetrics(): JsonNode? = runCatching { InsightService.json("/api/goals/metrics") }.getOrNull()
