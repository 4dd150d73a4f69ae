package company.thetool.everything.features.tasks

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

/**
 * The finger's board position is location + grab; e.g. a card at (100, 40) grabbed at (12, 8) puts
 * the finger at (112, 48).
 */
internal data class CardDrag(
    val task: TaskItem,
    /** The dragged card's measured size. */
    val size: Size,
    /** Grab point relative to the card's top-left; pins the floating card under the finger. */
    val grab: Offset,
    /** Floating card's top-left in board coordinates; starts at the card's original position,
     *  then follows the finger. */
    val location: Offset,
    /** Target column (a section title); starts as the task's own column, then changes as the
     *  placeholder hops between groups. */
    val column: String,
    /** Target index within [column]'s other cards (placeholder excluded). */
    val index: Int,
)
