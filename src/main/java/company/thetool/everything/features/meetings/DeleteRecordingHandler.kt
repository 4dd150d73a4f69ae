/*
 * Holds a coroutine scope and the recordings list state. The recording to delete arrives as the
 * callback argument, and all three go to deleteRecording.
 */
package company.thetool.everything.features.meetings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class DeleteRecordingHandler(
    private val scope: CoroutineScope,
    private val recordings: MutableState<List<MtgRecording>>,
) : (MtgRecording) -> Unit {
    override fun invoke(rec: MtgRecording) {
        deleteRecording(scope, recordings, rec)
    }
}
