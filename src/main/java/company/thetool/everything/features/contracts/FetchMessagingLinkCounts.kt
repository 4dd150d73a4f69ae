package company.thetool.everything.features.contracts

import company.thetool.everything.features.automation.J
import kotlinx.coroutines.CoroutineScope

/**
 * Fetches messaging link counts from the CAPI `/api/icp/messaging-links/counts`
 * endpoint. Returns `null` on any failure.
 */
suspend fun CoroutineScope.fetchMessagingLinkCounts(): J? =
    runCatching { CAPI.json("GET", "/api/icp/messaging-links/counts") }.getOrNull()
