package company.thetool.everything.features.meetings

import androidx.compose.runtime.MutableState

// Forwards a seek to the given position to the screen's seek function.
internal class VideoSeekHandler(
    private val id: String,
    private val video: MutableState<MtgVideo?>,
) : (Double) -> Unit {
    override fun invoke(seconds: Double) {
        // The position is passed through as given, with no clamping here.
        seek(id, video, seconds)
    }
}
