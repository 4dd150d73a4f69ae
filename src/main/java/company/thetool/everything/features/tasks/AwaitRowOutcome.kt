package company.thetool.everything.features.tasks

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange

// PointerEventScope.awaitRowOutcome: waits for pointer events until one settles the row
//   gesture, returning 1 for an unconsumed release (tap), or 2 when the pointer is gone,
//   consumed, released after consumption or moved past touch slop.
private suspend fun AwaitPointerEventScope.awaitRowOutcome(
    down: PointerInputChange,
    slop: Float,
): Int {
    while (true) {
        // Only changes for the pointer that went down count; events for other pointers are
        // skipped.
        val change = awaitPointerEvent()
            .changes
            .firstOrNull { it.id == down.id }
        when {
            change == null -> return 2
            !change.pressed -> return if (change.isConsumed) 2 else 1
            // Distance is measured from the down position, so slop is cumulative. A pointer held
            // within slop keeps the loop waiting.
            change.isConsumed -> return 2
            (change.position - down.position).getDistance() > slop -> return 2
            else -> Unit
        }
    }
}
