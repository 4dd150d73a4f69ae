package company.thetool.everything.features.inbox

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The motion state of one card stack: the front card's drag along both axes, the fly-off
 *  exit and the side it took, the release position, and the upward swipe. */
internal class StackMotion {
    val x = Animatable(0f)
    val y = Animatable(0f)
    val exit = Animatable(0f)
    var exitSide by mutableStateOf(0f)
    // Horizontal position at release.
    var releasedX by mutableStateOf(0f)
    val up = Animatable(0f)

    /**
     * These are plain fields, not Compose state, so setting them never triggers recomposition.
     */
    var crossedX = false     // threshold crossed horizontally during the drag
    var crossedY = false     // threshold crossed vertically during the drag
    var dragStart = 0L
}
