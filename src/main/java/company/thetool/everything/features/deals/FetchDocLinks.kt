/*
 * Runs the deal's document link query under DealsService.safe, and a null result comes back as an
 * empty list.
 */
package company.thetool.everything.features.deals

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal suspend fun CoroutineScope.fetchDocLinks(dealId: String): List<JsonObject> =
    DealsService.safe { fetchDocLinkQuery(dealId) }.orEmpty()
