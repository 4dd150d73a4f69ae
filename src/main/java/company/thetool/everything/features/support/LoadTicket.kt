/*
 * Suspending extension that loads a ticket by calling the model's own load function.
 */
package company.thetool.everything.features.support

suspend fun TicketDetailModel.loadTicket() {
    load()
}
