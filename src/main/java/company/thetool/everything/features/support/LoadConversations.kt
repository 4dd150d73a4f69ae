/*
 * Suspending helper that hands conversation loading straight to the given ticket detail model.
 */
package company.thetool.everything.features.support

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.loadConversations(model: TicketDetailModel) {
    model.loadConversations()
}
