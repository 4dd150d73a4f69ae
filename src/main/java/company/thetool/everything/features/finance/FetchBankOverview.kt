package company.thetool.everything.features.finance

import company.thetool.everything.api.Api
import kotlinx.serialization.json.JsonElement

/** Bank account overview from the API server. Null on failure. */
suspend fun fetchBankOverview(): JsonElement? =
    runCatching { Api.getJson("/api/finance/mercury/overview") }.getOrNull()
