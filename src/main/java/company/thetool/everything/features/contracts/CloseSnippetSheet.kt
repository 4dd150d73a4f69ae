/*
 * Passes every argument, in the same order, straight to close, adding no logic of its own.
 */
package company.thetool.everything.features.contracts

import androidx.compose.runtime.MutableState

internal fun closeSnippetSheet(id: String, auto: AutoSave, onDismiss: () -> Unit, name: MutableState<String>, onChange: () -> Unit, body: MutableState<String>, visibility: MutableState<String>) {
    close(id, auto, onDismiss, name, onChange, body, visibility)
}
