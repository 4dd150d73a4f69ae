/*
 * Suspending helper that hands activity loading straight to the given ticket detail model.
 */
package company.thetool.everything.features.support

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.loadActivity(model: TicketDetailModel) {
    model.loadActivity()
}
