package company.thetool.everything.features.deals

import company.thetool.everything.ui.kit.Palette
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.nav.AppNav

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * The body of one board column: its deal cards in order, with a drag-aware drop gap, or — for an empty
 * column with no drag in flight — the "No deals." hint.
 */
private class DealsBoardColumnContent(
    private val deals: List<DealRecord>,
    private val over: Boolean,
    private val shown: List<DealRecord>,
    private val dragState: MutableState<BoardDrag?>,
    private val store: DealsStore,
    private val scope: CoroutineScope,
    private val rowState: LazyListState,
    private val stages: List<DealStage>,
    private val cardFrames: SnapshotStateMap<String, Rect>,
    private val edgeJobState: MutableState<Job?>,
    private val columnFrames: SnapshotStateMap<String, Rect>,
    private val boardOriginState: MutableState<Offset>,
    private val boardWidthState: MutableState<Float>,
    private val nav: AppNav,
    private val onEdit: (DealRecord) -> Unit,
    private val stage: DealStage,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        deals.forEach { deal ->
            // While a drag hovers this column, open a gap before the card sitting at the drag's index;
            // the dragged card itself never gets one.
            val drag = dragState.value
            // The position is taken in shown, not deals, because drag.index counts cards in shown;
            // a card absent from shown gets -1 there.
            if (over && drag != null && deal.id != drag.deal.id &&
                shown.indexOfFirst { it.id == deal.id } == drag.index
            ) {
                // The slot key is prefixed so it never equals a card's key, since a lazy list
                // requires every item key to be unique.
                listScope.item(key = "slot-${deal.id}") { DropSlot(drag.size.height) }
            }
            // Each card is wrapped in a box that dims it while dragged, publishes its bounds and
            // starts a drag on press.
            listScope.item(key = deal.id) {
                Box(
                    modifier = Modifier
                        .alpha(if (deal.id == dragState.value?.deal?.id) 0.3f else 1f)
                        .onGloballyPositioned { cardFrames[deal.id] = it.boundsInRoot() }
                        .pointerInput(deal.id) {
                            detectBoardDrag(
                                cardFrames,
                                deal,
                                store,
                                dragState,
                                edgeJobState,
                                columnFrames,
                                scope,
                                boardOriginState,
                                boardWidthState,
                                rowState,
                                stages
                            )
                        },
                ) {
                    DealBoardCard(
                        deal = deal,
                        contacts = store.contacts(deal.id),
                        companies = store.companies(deal.id),
                        onTap = { nav.open("/deals/${deal.id}") },
                        onEdit = { onEdit(deal) },
                        onDelete = { store.delete(deal.id) },
                        stages = stages.filterNot { it.value == stage.value },
                        onMove = { target -> store.move(deal.id, target, null) },
                    )
                }
            }
        }
        // A drag hovering the end of this column's deals opens its trailing gap.
        val end = dragState.value
        // An index at or past shown.size means a drop after the last card. The per-card gaps only
        // match positions inside shown, so this gap and those never both open for one drag.
        if (over && end != null && end.index >= shown.size) {
            listScope.item(key = "slot-end") { DropSlot(end.size.height) }
        }
        // While hovered, the hint stays hidden so an empty column shows only its drop gap.
        if (deals.isEmpty() && !over) {
            listScope.item(key = "empty") {
                Text(
                    "No deals.",
                    color = Palette.secondary,
                    style = LocalTextStyle.current.copy(fontSize = 12.sp, fontStyle = FontStyle.Italic),
                    modifier = Modifier.padding(4.dp),
                )
            }
        }
    }
}
