package company.thetool.everything.features.meetings

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import company.thetool.everything.ui.kit.Haptic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Day zoom: a 2-finger pinch scales `hourHeight`, anchored around the
 * pinch centroid so the content under your fingers stays put while
 * scaling (not the scroll origin — you zoom on what you aim at).
 * Runs on the Initial pass and consumes so the vertical scroller doesn't
 * also pan mid-pinch.
 */
private class HourZoomGesture(
    private val store: MeetingsStore,
    private val vScroll: ScrollState,
    private val density: Density,
    private val scope: CoroutineScope,
) {
    suspend operator fun PointerInputScope.invoke() {
        awaitEachGesture {
            // requireUnconsumed = false lets the pinch start even if a child already consumed the
            // down.
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            var pinchedAny = false
            do {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                val pressed = event.changes.count { it.pressed }
                // Single-finger moves are neither scaled nor consumed, so the vertical scroller
                // still pans them.
                if (pressed >= 2) {
                    val zoom = event.calculateZoom()
                    if (zoom != 1f) {
                        // Light haptic once per pinch gesture.
                        if (!pinchedAny) {
                            Haptic.light()
                            pinchedAny = true
                        }
                        val before = store.hourHeight
                        // Clamped to 28..140 per hour; once at a bound, further pinching that way
                        // changes nothing and the rescroll below is skipped.
                        val after = (before * zoom).coerceIn(28f, 140f)
                        // Changes of 0.3 or less are ignored, so finger jitter does not trigger a
                        // height update and rescroll.
                        if (abs(after - before) > 0.3f) {
                            val centroidY = event.calculateCentroid().y
                            val scrollPx = vScroll.value
                            val pxPerHour = before * this@HourZoomGesture.density.density
                            // Example: scroll 200px, centroid 100px, hourHeight 50 at density 2
                            // gives 100 px per hour, so 3.0 hours sit under the fingers.
                            val hourAtCentroid = (scrollPx + centroidY) / pxPerHour
                            store.updateHourHeight(after)
                            scope.launch {
                                val newPx = after * this@HourZoomGesture.density.density
                                // Continuing: a new height of 60 gives 120 px per hour, and 3.0 *
                                // 120 - 100 = 260px keeps that hour under the centroid. Clamped at
                                // 0 near the top.
                                val target = (hourAtCentroid * newPx - centroidY)
                                    .roundToInt()
                                    .coerceAtLeast(0)
                                vScroll.scrollTo(target)
                            }
                        }
                    }
                    // Consume so the vertical scroller doesn't follow.
                    event.changes.forEach { it.consume() }
                }
            } while (event.changes.any { it.pressed })
            // Pinch release: selection haptic.
            if (pinchedAny) Haptic.selection()
        }
    }
}
