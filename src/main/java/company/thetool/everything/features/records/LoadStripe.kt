/*
 * Starts both Stripe fetches concurrently in the given scope, then stores each result on the
 * model.
 */
package company.thetool.everything.features.records

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/** Stripe subscriptions and payments for all companyIds. */
internal suspend fun RecordDetailModel.loadStripe(scope: CoroutineScope, companyIds: List<String>) {
    if (companyIds.isEmpty()) return
    val s = scope.async { stripeSubscriptions(companyIds) }
    val p = scope.async { stripePayments(companyIds) }
    // A null result from either fetch is stored as an empty list.
    setSubscriptions(s.await().orEmpty()); setPayments(p.await().orEmpty())
}
