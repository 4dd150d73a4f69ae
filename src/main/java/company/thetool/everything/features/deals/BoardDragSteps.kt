package company.thetool.everything.features.deals

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// The board drag's two steps in top-level form, for the drag handler classes: where a card
// would drop, and paging the row while the finger rests near an edge.

/** Insertion index in [stage] for a card at [pointerY]: before the first other card whose centre is below it. */
internal fun slot(
    store: DealsStore,
    cardFrames: SnapshotStateMap<String, Rect>,
    stage: String,
    pointerY: Float,
    draggedId: String,
): Int {
    val others = store.dealsByStage[stage].orEmpty().filter { it.id != draggedId }
    others.forEachIndexed { index, deal ->
        val frame = cardFrames[deal.id]
        if (frame != null && pointerY < frame.center.y) return index
    }
    return others.size
}

/** Pages the row one column every 420ms while the pointer stays within 84px of a board edge. */
internal fun pageAtEdge(
    coroutineScope: CoroutineScope,
    boardOriginState: MutableState<Offset>,
    boardWidthState: MutableState<Float>,
    edgeJobState: MutableState<Job?>,
    rowState: LazyListState,
    stages: List<DealStage>,
    dragStateState: MutableState<BoardDrag?>,
    pointerRootX: Float,
) {
    val x = pointerRootX - boardOriginState.value.x
    val edge = when {
        x < 84f -> -1
        x > boardWidthState.value - 84 -> 1
        else -> 0
    }
    if (edge == 0) {
        edgeJobState.value?.cancel()
        edgeJobState.value = null
        return
    }
    if (edgeJobState.value != null) return
    edgeJobState.value = coroutineScope.launch {
        while (dragStateState.value != null) {
            delay(420)
            val target = rowState.firstVisibleItemIndex + edge
            if (target < 0 || target >= stages.size) break
            rowState.animateScrollToItem(target)
        }
        edgeJobState.value = null
    }
}
