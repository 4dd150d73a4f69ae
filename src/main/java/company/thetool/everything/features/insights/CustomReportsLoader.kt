/*
 * Fetches the custom reports JSON from InsightService; any thrown failure yields null instead.
 */
package company.thetool.everything.features.insights

object CustomReportsLoader {
    suspend operator fun invoke(): JsonNode? = runCatching {
        InsightService.json("/api/reports/custom")
    }.getOrNull()
}
