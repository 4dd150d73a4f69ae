package company.thetool.everything.features.contracts

import company.thetool.everything.features.automation.J
import kotlinx.coroutines.CoroutineScope

/**
 * Fetches template metrics from the CAPI `/api/templates/metrics` endpoint.
 * Returns `null` on any failure.
 */
suspend fun CoroutineScope.fetchTemplateMetrics(): J? =
    runCatching { CAPI.json("GET", "/api/templates/metrics") }.getOrNull()
