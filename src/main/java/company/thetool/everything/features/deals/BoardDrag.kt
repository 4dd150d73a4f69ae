package company.thetool.everything.features.deals

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

/** A deal card lifted off the board and following the finger. */
data class BoardDrag(
    val deal: DealRecord,
    /** Card size when picked up. */
    val size: Size,
    /** Grab point inside the card. */
    val grab: Offset,
    /** Current finger position. */
    val location: Offset,
    /** Stage the card is currently hovering over. */
    val stage: String,
    /** Insertion index within that stage. */
    val index: Int = 0,
)
