/*
 * Removes the given observer from the lifecycle when the Compose effect that returned this result
 * is disposed.
 */
package company.thetool.everything.features.brief

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class BriefScreenDisposable(
  private val lifecycle: Lifecycle,
  private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
  override fun dispose() {
    lifecycle.removeObserver(observer)
  }
}
