package company.thetool.everything.features.sequences

import androidx.compose.runtime.DisposableEffectResult

/**
 * Flushes the store when the effect is disposed.
 */
internal class FlushOnDispose(private val store: SeqBuilderStore) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        store.flush()
    }
}
