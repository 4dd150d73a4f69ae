/*
 * Renders one call-queue row with swipe-to-remove and up/down moves. The row is taken from items,
 * while every edit is built from q and written back into queue. CallBlitz is then told about the
 * removal or the new order.
 */
package company.thetool.everything.features.calls

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SwipeAction
import company.thetool.everything.ui.kit.SwipeRow

internal class QueueItemContent(
    private val items: List<QueueEntry>,
    private val openRow: MutableState<String?>,
    private val q: List<QueueEntry>,
    private val queue: MutableState<List<QueueEntry>>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        SwipeRow(
            id = item.id, openId = openRow,
            trailing = SwipeAction(Icon.minus, "Remove", Palette.danger, destructive = true, perform = {
                queue.setQueue(q.filterNot { it.id == item.id })
                // Tasks are toggled off the blitz; people are removed from it by entry id.
                val task = item.task
                if (task != null) CallBlitz.toggle(task) else if (item.person != null) CallBlitz.remove(item.id)
            }),
        ) {
            QueueRow(
                item, canUp = index > 0, canDown = index < q.size - 1,
                onMove = { delta ->
                    queue.setQueue(q.toMutableList().apply {
                        // Clamping keeps edge moves in range: at index 0 with delta -1, target is
                        // 0 and the row stays put.
                        val target = (index + delta).coerceIn(0, lastIndex)
                        // Target is computed on the full list, then removeAt shrinks it by one.
                        // For example, with 4 rows, index 2 and delta +1, target 3 becomes an
                        // append at the end.
                        add(target, removeAt(index))
                    })
                    CallBlitz.order(queue.value.map { it.id })
                    Haptic.selection()
                },
            )
        }
    }
}
