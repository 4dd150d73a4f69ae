package company.thetool.everything.features.meetings

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import company.thetool.everything.features.media.MediaEngine
import company.thetool.everything.ui.kit.Haptic

/**
 * Drag-to-seek for the talk timeline. While dragging, the touched fraction is
 * kept in [touchFrac] (with a haptic on the first drag event) and the player is
 * seeked live if it is active. On release [onSeek] is called once with the
 * final position; on release or cancel [touchFrac] is cleared again.
 */
internal suspend fun PointerInputScope.detectSeekDrag(
    touchFrac: androidx.compose.runtime.MutableState<Double?>,
    total: Double,
    onSeek: (Double) -> Unit,
    isActive: Boolean,
    widthPx: androidx.compose.runtime.MutableState<Float>,
) = detectHorizontalDragGestures(
    onHorizontalDrag = { change, _ ->
        change.consume()
        // Haptic only on the first drag event of a gesture.
        if (touchFrac.value == null) Haptic.selection()
        val frac = (change.position.x / widthPx.value).toDouble().coerceIn(0.0, 1.0)
        touchFrac.value = frac
        if (isActive) MediaEngine.seek(frac * total) // only actually seek if the player is active
    },
    onDragEnd = { touchFrac.value?.let { if (total > 0) onSeek(it * total) }; touchFrac.value = null },
    onDragCancel = { touchFrac.value = null },
)
