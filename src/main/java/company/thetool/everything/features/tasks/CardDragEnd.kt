/*
 * Ends a card drag by cancelling edge paging, clearing drag state, and turning the drop slot into
 * a before-anchor id for onDrop, skipping the call when the card's same-column position would not
 * change.
 */
package company.thetool.everything.features.tasks

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

/**
 * Drops the dragged card: commits only when its position actually changed, so a drop
 * on the card's own slot stays a no-op.
 */
internal class CardDragEnd(
    private val columns: List<TaskSection>,
    private val onDrop: (String, String, String?) -> Unit,
    private val edgeJobState: MutableState<Job?>,
    private val dragState: MutableState<CardDrag?>,
) : () -> Unit {
    override fun invoke() {
        edgeJobState.value?.cancel()
        edgeJobState.value = null
        val drag = dragState.value
        // Cleared before the early returns, so every exit leaves no drag in progress.
        dragState.value = null
        if (drag == null) return
        val target = columns.firstOrNull { it.id == drag.column }
        val slotItems = target?.tasks?.filter { it.id != drag.task.id }.orEmpty()
        // Slot indices skip the dragged card; in [a, b, c] with b dragged, index 1 anchors before
        // c, and an index past the end gives a null anchor, treated as the end below.
        val anchor = slotItems.getOrNull(drag.index)
        val current = columns.firstOrNull { column -> column.tasks.any { it.id == drag.task.id } }
        if (current?.id == drag.column) {
            val without = current.tasks.filter { it.id != drag.task.id }
            val newIndex = without.indexOfFirst { it.id == anchor?.id }.let { if (it < 0) slotItems.size else it }
            val oldIndex = current.tasks.indexOfFirst { it.id == drag.task.id }
            if (newIndex == oldIndex) {
                return
            }
        }
        onDrop(drag.task.id, drag.column, anchor?.id)
    }
}
