/*
 * GETs /api/templates/component-metrics, returning null whenever the call throws.
 */
package company.thetool.everything.features.contracts

import company.thetool.everything.features.automation.J

suspend fun loadComponentMetrics(): J? = runCatching {
    CAPI.json("GET", "/api/templates/component-metrics")
}.getOrNull()
