/*
 * Binds a recording action to its recorder, scope, states, kind, completion callback and item
 * list, yielding a no-argument function a UI element can call directly.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class RecordingActionHandler(private val recorder: CallsRecorder, private val busy: MutableState<String?>, private val scope: CoroutineScope, private val pending: MutableState<String?>, private val kind: RecordingKind, private val onDone: () -> Unit, private val state: MutableState<String?>, private val items: List<JsonNode>) : () -> Unit {
    override fun invoke() {
        runRecordingAction(recorder, busy, scope, pending, kind, onDone, state, items)
    }
}
