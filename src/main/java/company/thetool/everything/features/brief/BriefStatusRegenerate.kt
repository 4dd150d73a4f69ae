/*
 * Wraps store.regenerate in a suspend function object; statusRecalibrate opens a coroutine scope,
 * builds one for the store and invokes it, suspending until regenerate returns.
 */
package company.thetool.everything.features.brief

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

private class BriefStatusRegenerate(
  private val store: BriefStore,
) : suspend (CoroutineScope) -> Unit {
  override suspend operator fun invoke(scope: CoroutineScope) {
    store.regenerate()
  }
}

/** Status pill action: Recalibrate writes today's brief again. */
internal suspend fun statusRecalibrate(store: BriefStore) = coroutineScope { BriefStatusRegenerate(store)(this) }
