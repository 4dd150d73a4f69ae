/*
 * Suspending helper that hands account conversation loading straight to the given ticket detail
 * model.
 */
package company.thetool.everything.features.support

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.loadAccountConversations(model: TicketDetailModel) {
    model.loadAccountConversations()
}
