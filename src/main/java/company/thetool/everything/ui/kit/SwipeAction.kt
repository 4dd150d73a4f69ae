package company.thetool.everything.ui.kit

import androidx.compose.ui.graphics.Color

/** One trailing quick-action of a swipe row.
 *  - [icon]: the action's icon.
 *  - [title]: the action's label.
 *  - [tint]: the action's fill colour.
 *  - [destructive]: marks a destructive action.
 *  - [perform]: runs when the action fires. */
data class SwipeAction(
    val icon: Icon,
    val title: String,
    val tint: Color,
    val destructive: Boolean = false,
    val perform: () -> Unit,
)
