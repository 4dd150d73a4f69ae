/*
 * Suspends while the store loads tickets, so callers need a coroutine.
 */
package company.thetool.everything.features.support

internal suspend fun loadTickets(store: TicketsStore) {
    store.load()
}
