package company.thetool.everything.features.contracts

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged

import company.thetool.everything.ui.kit.Haptic

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Tracks a two-finger pinch: each pointer event updates [zoom] from the change
 * in finger distance (clamped to 1–4×) and consumes the pointers that moved.
 * Once every finger is lifted, a zoom below ~1.05× snaps back to 1×.
 */
internal suspend fun AwaitPointerEventScope
    .awaitPinchZoom(zoom: MutableFloatState) {
    // Starts even when the first touch was already consumed by another handler.
    awaitFirstDown(requireUnconsumed = false)
    // Zero means no baseline yet, so the first two-finger event only records one.
    var lastDistance = 0f
    var event = awaitPointerEvent()
    while (true) {
        val pressed = event.changes.filter { it.pressed }
        if (pressed.size >= 2) {
            val a = pressed[0].position
            val b = pressed[1].position
            val dx = a.x - b.x
            val dy = a.y - b.y
            val distance = sqrt(dx * dx + dy * dy)
            // Zoom follows the distance ratio: 100 → 150 px apart turns 2× into 3×. Changes of 0.5
            // px or less are ignored.
            if (lastDistance > 0f && abs(distance - lastDistance) > 0.5f) {
                zoom.floatValue =
                    (zoom.floatValue * distance / lastDistance).coerceIn(1f, 4f)
            }
            // Consumed only while two fingers are down; one-finger drags stay unconsumed.
            event.changes.forEach { if (it.positionChanged()) it.consume() }
            lastDistance = distance
        }
        if (event.changes.none { it.pressed }) break
        event = awaitPointerEvent()
    }
    if (zoom.floatValue < 1.05f) zoom.floatValue = 1f
    if (lastDistance > 0f) Haptic.selection()
}
