package company.thetool.everything.features.tasks

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Minimal [DisposableEffectResult] that removes a [LifecycleEventObserver] from its
 * owner's lifecycle when disposed.
 */
private class ObserverDisposer(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Pass the same observer instance that was added, or this removal will not detach it.
     */
    override fun dispose() = owner.lifecycle.removeObserver(observer)
}
