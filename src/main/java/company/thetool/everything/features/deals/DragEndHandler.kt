/*
 * Finishes a board drag by stopping edge paging, committing the dragged deal's last resolved stage
 * and index to the store, then clearing the drag state.
 */
package company.thetool.everything.features.deals

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

internal class DragEndHandler(
    private val edgeJobState: MutableState<Job?>,
    private val dragState: MutableState<BoardDrag?>,
    private val store: DealsStore,
) : () -> Unit {
    override fun invoke() {
        edgeJobState.value?.cancel()
        edgeJobState.value = null
        val drag = dragState.value
        if (drag != null) store.move(drag.deal.id, drag.stage, drag.index)
        dragState.value = null
    }
}
