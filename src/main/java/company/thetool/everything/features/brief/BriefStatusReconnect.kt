package company.thetool.everything.features.brief

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/**
 * Wraps store.reconnect() as a suspend action taking a scope.
 */
private class BriefStatusReconnect(
  private val store: BriefStore,
) : suspend (CoroutineScope) -> Unit {
  override suspend operator fun invoke(scope: CoroutineScope) {
    store.reconnect()
  }
}

/** Status pill action: asks the signed-out machine to sign in again. */
internal suspend fun statusReconnect(store: BriefStore) = coroutineScope { BriefStatusReconnect(store)(this) }
