/*
 * Begins a board drag after a long press by storing a BoardDrag with the card's size, grab offset,
 * root position, stage and current index.
 */
package company.thetool.everything.features.deals

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

import company.thetool.everything.ui.kit.Haptic

internal class DragStartHandler(
    private val cardFrames: SnapshotStateMap<String, Rect>,
    private val deal: DealRecord,
    private val store: DealsStore,
    private val dragState: MutableState<BoardDrag?>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // Without a captured frame for this card, no drag starts.
        val rect = cardFrames[deal.id] ?: return
        Haptic.medium()
        // The offset is card-relative, so (10,400)+(30,20) gives root (40,420).
        val location = rect.topLeft + offset
        // A deal missing from its stage list gives -1, which is clamped to 0.
        val dealsInStage = store.dealsByStage[deal.stage].orEmpty()
        dragState.value = BoardDrag(
            deal = deal,
            size = rect.size,
            grab = offset,
            location = location,
            stage = deal.stage,
            index = dealsInStage
                .indexOfFirst { it.id == deal.id }
                .coerceAtLeast(0),
        )
    }
}
