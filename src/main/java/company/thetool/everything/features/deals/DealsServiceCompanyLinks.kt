package company.thetool.everything.features.deals

import kotlinx.serialization.json.JsonObject

/** Company links of a deal; an empty list when `safe` yields nothing. */
internal suspend fun fetchCompanyLinks(id: String): List<JsonObject> =
    DealsService.safe { queryCompanyLinks(id) } ?: emptyList()
