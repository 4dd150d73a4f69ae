package company.thetool.everything.features.finance

import company.thetool.everything.api.Api
import kotlinx.serialization.json.JsonElement

/** Bank deposit income from the API server. Null on failure. */
suspend fun fetchIncome(): JsonElement? =
    runCatching { Api.getJson("/api/finance/income") }.getOrNull()
