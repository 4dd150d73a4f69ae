/*
 * Stores each section column's latest root-space bounds in a shared snapshot map keyed by section
 * id; drag moves test the pointer's x against these spans.
 */
package company.thetool.everything.features.tasks

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot

/** Records a section column's root-space bounds for drop hit-testing. */
internal class ColumnBoundsReporter(
    private val columnFrames: SnapshotStateMap<String, Rect>,
    private val column: TaskSection,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        // Replaced on each layout.
        columnFrames[column.id] = coordinates.boundsInRoot()
    }
}
