/*
 * Serves as a DisposableEffect result that stops the editor store when the effect is disposed.
 */
package company.thetool.everything.features.docs

import androidx.compose.runtime.DisposableEffectResult

internal class DocStoreDisposable(private val store: DocEditorStore) : DisposableEffectResult {
    override fun dispose() {
        store.stop()
    }
}
