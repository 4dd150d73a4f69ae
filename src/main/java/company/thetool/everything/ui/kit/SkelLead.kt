package company.thetool.everything.ui.kit

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The leading visual a row's skeleton renders before its text block: a shape-accurate stand-in for
 * whatever the real row shows there (an avatar circle, an app logo, an icon, a thumbnail).
 *
 * `None` for rows with no leading visual at all.
 */
sealed interface SkelLead {
    /** Horizontal space the lead takes up, including its gap to the text block. */
    val inset: Dp
        get() = when (this) {
            // No lead also means no 12.dp gap, so the text block starts flush.
            None -> 0.dp
            is Avatar -> size + 12.dp
            is Logo -> size + 12.dp
            is IconLead -> size + 12.dp
            is Tile -> size + 12.dp
            is Circle -> size + 12.dp
            // Check and Dot have no size, so these are fixed totals with the gap already included.
            Check -> 34.dp
            Dot -> 21.dp
            is Thumbnail -> width + 12.dp
        }

    data object None : SkelLead
    data class Avatar(val size: Dp = 40.dp) : SkelLead
    data class Logo(val size: Dp = 40.dp) : SkelLead
    data class IconLead(val size: Dp = 20.dp) : SkelLead
    data class Tile(val size: Dp = 36.dp) : SkelLead
    data class Circle(val size: Dp = 34.dp) : SkelLead
    data object Check : SkelLead
    data object Dot : SkelLead
    /**
     * Only width feeds inset; height never changes horizontal space.
     */
    data class Thumbnail(val width: Dp = 64.dp, val height: Dp = 40.dp) : SkelLead
}
