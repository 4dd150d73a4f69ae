package company.thetool.everything.features.sequences

import androidx.compose.runtime.DisposableEffectResult

/**
 * Flushes the store when the effect is disposed, and takes it off the open builders.
 */
internal class FlushOnDispose(private val store: SeqBuilderStore) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        store.flush()
        SeqBuilderStore.open.remove(store.id, store)
    }
}
