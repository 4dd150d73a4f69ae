/*
 * Fetches subscription rows for several company ids through the guarded DealsService.safe call.
 */
package company.thetool.everything.features.deals

import kotlinx.serialization.json.JsonObject

/**
 * Empty ids skip the query entirely, and a null result also becomes an empty list.
 */
internal suspend fun companySubscriptions(companyIds: List<String>): List<JsonObject> =
    if (companyIds.isEmpty()) emptyList()
    else DealsService.safe { stripeSubscriptionRows(companyIds) } ?: emptyList()
