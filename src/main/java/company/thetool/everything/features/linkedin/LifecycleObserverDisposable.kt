/*
 * Wraps a lifecycle and observer pair as a DisposableEffect result, so leaving composition
 * detaches the observer that the effect attached.
 */
package company.thetool.everything.features.linkedin

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** Removes the observer from the lifecycle when disposed. */
class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() = lifecycle.removeObserver(observer)
}
