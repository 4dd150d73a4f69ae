package company.thetool.everything.features.meetings

import androidx.compose.ui.graphics.Color

/**
 * Color set used to draw a calendar event.
 *
 * @param fill      Block background.
 * @param ink       Foreground for text on [fill].
 * @param inkMuted  Secondary-weight text on [fill].
 */
data class MtgEventColors(
    val fill: Color,
    val ink: Color,
    val inkMuted: Color,
)
