/*
 * Suspends until the store's load call returns; call it from a coroutine.
 */
package company.thetool.everything.features.support

internal suspend fun loadCustomers(store: CustomersStore) { store.load() }
