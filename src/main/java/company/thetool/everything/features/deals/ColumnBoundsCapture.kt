/*
 * Layout callback that stores a board column's root-relative bounds in a shared snapshot map,
 * keyed by the stage's value string.
 */
package company.thetool.everything.features.deals

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot

internal class ColumnBoundsCapture(
    private val columnFrames: SnapshotStateMap<String, Rect>,
    private val stage: DealStage,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        // DragMoveHandler scans these entries to find which column's horizontal span holds the
        // pointer.
        columnFrames[stage.value] = coordinates.boundsInRoot()
    }
}
