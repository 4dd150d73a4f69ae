package company.thetool.everything.features.meetings

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Tap-to-seek for the talk timeline. A single tap jumps the recording to the
 * tapped position (fraction of the bar width times the total duration).
 */
internal suspend fun PointerInputScope.detectSeekTap(total: Double, onSeek: (Double) -> Unit, widthPx: androidx.compose.runtime.MutableState<Float>) =
    detectTapGestures(
        onTap = { off ->
            if (total > 0) onSeek(((off.x / widthPx.value).coerceIn(0f, 1f)) * total)
        },
    )
