package company.thetool.everything.features.brief

import kotlinx.coroutines.CoroutineScope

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
