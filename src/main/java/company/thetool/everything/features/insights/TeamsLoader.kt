/*
 * Fetches the teams JSON from InsightService; any thrown failure yields null instead.
 */
package company.thetool.everything.features.insights

object TeamsLoader {
    suspend operator fun invoke(): JsonNode? = runCatching {
        InsightService.json("/api/teams")
    }.getOrNull()
}
