/*
 * Fetches the sequences JSON, yielding null whenever the request throws.
 */
package company.thetool.everything.features.insights

internal suspend fun fetchSequences(): J? = runCatching { InsightService.json("/api/sequences") }.getOrNull()
