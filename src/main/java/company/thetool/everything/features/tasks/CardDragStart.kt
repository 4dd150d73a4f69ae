/*
 * Begins a drag by snapshotting the grabbed card's task, size, grab offset and root-space pointer
 * location into drag state, using the frame recorded by the card's bounds reporter.
 */
package company.thetool.everything.features.tasks

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

import company.thetool.everything.ui.kit.Haptic

/** Starts a drag: captures the grabbed card's root-space origin and grab point. */
internal class CardDragStart(
    private val cardFrames: SnapshotStateMap<String, Rect>,
    private val task: TaskItem,
    private val column: TaskSection,
    private val dragState: MutableState<CardDrag?>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // No recorded frame yet means no drag starts and no haptic fires.
        val frame = cardFrames[task.id] ?: return
        Haptic.medium()
        // A task missing from its column starts at slot 0.
        dragState.value = CardDrag(
            task = task,
            size = frame.size,
            grab = offset,
            location = frame.topLeft + offset,
            column = column.id,
            index = column.tasks.indexOfFirst { it.id == task.id }.coerceAtLeast(0),
        )
    }
}
