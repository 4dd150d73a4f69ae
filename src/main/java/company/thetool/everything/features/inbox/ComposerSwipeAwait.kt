package company.thetool.everything.features.inbox

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import kotlin.math.abs

/**
 * Watches one vertical gesture. Bails the moment the gesture turns out to
 * be horizontal. Reports the cumulative vertical distance live and, on
 * release, the final dy plus whether it counts as a fling.
 */
private suspend fun AwaitPointerEventScope.awaitComposerSwipe(
    slop: Float,
    onPhase: (VerticalPhase) -> Unit,
) {
    // Initial pass with requireUnconsumed = false sees the down before children do, even if a
    // child already consumed it.
    val initialDown = awaitFirstDown(
        requireUnconsumed = false, pass = PointerEventPass.Initial,
    )
    var totalX = 0f
    var totalY = 0f
    // null until movement passes slop, then true for vertical or false for horizontal; it is never
    // decided again.
    var dragging: Boolean? = null
    val tracker = VelocityTracker()
    tracker.addPosition(initialDown.uptimeMillis, initialDown.position)
    val downMillis = initialDown.uptimeMillis
    while (true) {
        val event = awaitPointerEvent(pass = PointerEventPass.Initial)
        // If the tracked pointer drops out of an event, stop without reporting an end.
        val tracked = event.changes.firstOrNull { it.id == initialDown.id } ?: return
        if (!tracked.pressed) {
            // Only a gesture judged vertical reports Ended; a tap or sub-slop move reports
            // nothing.
            if (dragging == true) {
                val y = tracker.calculateVelocity().y
                val durationMs = tracked.uptimeMillis - downMillis
                // Either condition makes it a fling: released within 200 ms of the down, or
                // vertical speed over 1800 px/s.
                val isFling = durationMs < 200L || abs(y) > 1800f
                onPhase(VerticalPhase.Ended(totalY, isFling))
            }
            return
        }
        val delta = tracked.positionChange()
        totalX += delta.x
        totalY += delta.y
        tracker.addPosition(tracked.uptimeMillis, tracked.position)
        if (dragging == null) {
            if (abs(totalX) > slop || abs(totalY) > slop) {
                // Vertical needs |dy| > 1.2 × |dx|, e.g. dx 10 and dy 12 counts as horizontal.
                dragging = abs(totalY) > abs(totalX) * 1.2f
                // A horizontal gesture is left alone.
                if (dragging == false) return
            }
        }
        if (dragging == true) {
            // Consume the change so other handlers don't also react to it.
            tracked.consume()
            onPhase(VerticalPhase.Changed(totalY))
        }
    }
}
