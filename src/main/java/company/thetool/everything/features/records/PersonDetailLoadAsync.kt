package company.thetool.everything.features.records

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/** Starts the stale refresh and the email settling in parallel; returns the latter. */
fun personDetailLoadAsync(
  scope: CoroutineScope,
  model: RecordDetailModel,
): Deferred<Unit> {
  // This Deferred is discarded, so awaiting the result never waits for this refresh.
  scope.async { personDetailRefreshIfStale(model) }
  return scope.async { personDetailSettleEmail(model) }
}
