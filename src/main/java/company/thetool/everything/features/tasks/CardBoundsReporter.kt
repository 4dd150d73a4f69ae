/*
 * Stores each card's latest root-space bounds in a shared snapshot map keyed by task id, which
 * drag start and slot hit-testing read later.
 */
package company.thetool.everything.features.tasks

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot

/** Records a card's root-space bounds for drag hit-testing. */
internal class CardBoundsReporter(
    private val cardFrames: SnapshotStateMap<String, Rect>,
    private val task: TaskItem,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        // Overwritten on every layout pass.
        cardFrames[task.id] = coordinates.boundsInRoot()
    }
}
