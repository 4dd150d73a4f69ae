package company.thetool.everything.features.meetings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Forwards an action-item toggle to the screen's toggleAction function.
internal class TranscriptToggleHandler(
    private val scope: CoroutineScope,
    private val transcript: MutableState<MtgTranscript?>,
    private val id: String,
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        // The action-item index is forwarded as is, with no range check here.
        toggleAction(scope, transcript, id, i)
    }
}
