/*
 * Fetches teams JSON from the service, returning null on any failure.
 */
package company.thetool.everything.features.insights

suspend fun loadTeams(): JsonNode? = runCatching { InsightService.json("/api/teams") }.getOrNull()
