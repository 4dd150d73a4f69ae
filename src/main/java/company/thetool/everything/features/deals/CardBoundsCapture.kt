/*
 * Layout callback that stores a deal card's root-relative bounds in a shared snapshot map, keyed
 * by the deal id.
 */
package company.thetool.everything.features.deals

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot

internal class CardBoundsCapture(
    private val cardFrames: SnapshotStateMap<String, Rect>,
    private val deal: DealRecord,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        // Each layout pass replaces the entry, so drag code reads the latest frame.
        cardFrames[deal.id] = coordinates.boundsInRoot()
    }
}
