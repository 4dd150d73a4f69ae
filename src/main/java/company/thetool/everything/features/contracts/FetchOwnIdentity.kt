/*
 * Lets the contracts list store load the result of COwnIdentity.fetch.
 */
package company.thetool.everything.features.contracts

private suspend fun fetchOwnIdentity() = COwnIdentity.fetch()

internal suspend fun ContractsListStore.loadOwn() = fetchOwnIdentity()
