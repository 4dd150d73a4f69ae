package company.thetool.everything.features.brief

import kotlinx.coroutines.CoroutineScope

/**
 * Wraps store.regenerate() as a suspend action taking a scope.
 */
private class BriefStatusRegenerate(
  private val store: BriefStore,
) : suspend (CoroutineScope) -> Unit {
  override suspend operator fun invoke(scope: CoroutineScope) {
    store.regenerate()
  }
}
