/*
 * Runs the deal's product link query under DealsService.safe, and a null result comes back as an
 * empty list.
 */
package company.thetool.everything.features.deals

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal suspend fun CoroutineScope.fetchProductLinks(dealId: String): List<JsonObject> =
    DealsService.safe { fetchProductLinkQuery(dealId) }.orEmpty()
