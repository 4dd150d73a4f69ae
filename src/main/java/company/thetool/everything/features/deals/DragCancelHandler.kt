/*
 * Handles a cancelled board drag by stopping any edge-paging job and clearing the drag, without
 * moving the deal in the store.
 */
package company.thetool.everything.features.deals

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

internal class DragCancelHandler(
    private val edgeJobState: MutableState<Job?>,
    private val dragState: MutableState<BoardDrag?>,
) : () -> Unit {
    override fun invoke() {
        edgeJobState.value?.cancel()
        edgeJobState.value = null
        dragState.value = null
    }
}
