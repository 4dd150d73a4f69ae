/*
 * Delegates to recentMeeting for the deal and returns its nullable DealMeeting unchanged.
 */
package company.thetool.everything.features.deals

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.fetchMeeting(dealId: String): DealMeeting? {
    return recentMeeting(dealId)
}
