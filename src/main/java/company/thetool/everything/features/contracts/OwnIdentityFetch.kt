/*
 * Suspends and delegates straight to COwnIdentity.fetch, returning its result unchanged.
 */
package company.thetool.everything.features.contracts

suspend fun ownIdentityFetch(): COwnIdentity = COwnIdentity.fetch()
