package company.thetool.everything.features.tasks

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

/** Cancels a drag: clears drag and edge-paging state without committing a move. */
internal class CardDragCancel(
    private val edgeJobState: MutableState<Job?>,
    private val dragState: MutableState<CardDrag?>,
) : () -> Unit {
    override fun invoke() {
        // Same teardown as a drop, but onDrop is never called.
        edgeJobState.value?.cancel()
        edgeJobState.value = null
        dragState.value = null
    }
}
