/*
 * Waits 700 ms, then saves the shared snippet field states through save.
 */
package company.thetool.everything.features.contracts

import androidx.compose.runtime.MutableState

internal suspend fun autoSaveSnippet(id: String, auto: AutoSave, onChange: () -> Unit, name: MutableState<String>, body: MutableState<String>, visibility: MutableState<String>) {
    // If the calling coroutine is cancelled during this wait, the save is skipped.
    kotlinx.coroutines.delay(700)
    save(auto, onChange, name, body, visibility, id)
}
