/*
 * Binds one recording, a coroutine scope and the recordings list state into a no-argument
 * callback. Invoking it hands all three to deleteRecording.
 */
package company.thetool.everything.features.meetings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class DeleteRecordingAction(
    private val rec: MtgRecording,
    private val scope: CoroutineScope,
    private val recordings: MutableState<List<MtgRecording>>,
) : () -> Unit {
    override fun invoke() {
        deleteRecording(scope, recordings, rec)
    }
}
