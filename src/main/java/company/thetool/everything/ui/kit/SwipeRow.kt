/*
 * Lets a list row be dragged sideways to expose an action deck on either side, and on release
 * settles it closed, holds it open at a fixed width, or runs the action. One Animatable offset
 * drives everything: the drag callback writes it, the decks read its sign and size to choose which
 * deck shows and how wide, and the release handler animates it to its final value. Rows coordinate
 * through the shared openId state: a row writes its id when it settles open, and every other row's
 * effect closes that row when the value changes.
 */
package company.thetool.everything.ui.kit

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * A row that can be dragged horizontally to reveal a [leading] (drag right) or [trailing] (drag left)
 * action. Released past half of the 76 dp reveal width it stays open at that width; released past
 * 170 dp it runs the action. Haptics fire as each threshold is crossed. Only one row is open at a
 * time ([openId]; opening another row snaps this one closed).
 */
@Composable
fun SwipeRow(
    id: String,
    openId: MutableState<String?>,
    leading: SwipeAction? = null,
    trailing: SwipeAction? = null,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    // Thresholds are converted to pixels so they compare directly with the drag deltas and the
    // offset, which are in pixels.
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    val reveal = with(density) { 76.dp.toPx() }        // open width when left revealed
    val commit = with(density) { 170.dp.toPx() }        // release past this runs the action
    val maxDrag = with(density) { 300.dp.toPx() }
    // Horizontal offset in pixels; a positive value exposes the leading deck and a negative value
    // exposes the trailing one.
    val offset = remember { Animatable(0f) }
    // Detent flags with hysteresis, so each haptic fires once per crossing rather than on every
    // delta near a threshold.
    var crossedReveal by remember { mutableStateOf(false) }
    var crossedCommit by remember { mutableStateOf(false) }

    // Close this row if another opened.
    LaunchedEffect(openId.value) {
        // Keyed on the shared value, so this runs whenever any row opens or the value is cleared;
        // the row that owns the id, or one already at rest, is left alone.
        if (openId.value != id && offset.value != 0f) offset.animateTo(0f, Motion.snappy())
    }

    // Starts the close animation without waiting and clears the shared id before perform, so the
    // action runs while the row is still sliding back.
    fun run(action: SwipeAction) {
        if (action.destructive) Haptic.warning() else Haptic.success()
        scope.launch { offset.animateTo(0f, Motion.smooth()) }
        if (openId.value == id) openId.value = null
        action.perform()
    }

    // Each delta is added to the offset and clamped; a missing side clamps to 0, so with only a
    // leading action the range is 0 to maxDrag and a leftward drag stays at 0.
    val dragState = rememberDraggableState { delta ->
        val floor = if (trailing == null) 0f else -maxDrag
        val cap = if (leading == null) 0f else maxDrag
        val next = (offset.value + delta).coerceIn(floor, cap)
        scope.launch { snapSwipeOffset(offset, next) }
        // Detent haptics as the reveal/commit thresholds are crossed.
        val mag = abs(next)
        // The reveal detent arms above half the reveal width and re-arms only below a quarter,
        // which is 38 dp and 19 dp at a 76 dp reveal. The commit detent resets 24 px below commit,
        // and that figure is in pixels because commit is already converted.
        if (!crossedReveal && mag > reveal / 2) { crossedReveal = true; Haptic.selection() }
        else if (crossedReveal && mag < reveal / 4) crossedReveal = false
        if (!crossedCommit && mag > commit) { crossedCommit = true; Haptic.medium() }
        else if (crossedCommit && mag < commit - 24) crossedCommit = false
    }

    // The decks are emitted before the row, so the row draws over them and hides whatever the
    // offset has not uncovered.
    Box {
        // The action decks — revealed from the edges as the row offsets, full height of the row.
        if (offset.value > 0 && leading != null) {
            // The deck is as wide as the drag so far, capped at maxDrag. It counts as expanded
            // once it passes the reveal width by 10 px, which shows the title and makes the tint
            // opaque.
            val d = with(density) { (offset.value.coerceAtMost(maxDrag)).toDp() }
            SwipeActionView(leading, d, expanded = offset.value > reveal + 10, alignment = Alignment.CenterStart) {
                run(leading)
            }
        }
        // Mirror of the leading case, with the offset negated.
        if (offset.value < 0 && trailing != null) {
            val d = with(density) { ((-offset.value).coerceAtMost(maxDrag)).toDp() }
            SwipeActionView(trailing, d, expanded = -offset.value > reveal + 10, alignment = Alignment.CenterEnd) {
                run(trailing)
            }
        }

        // The row itself, offset horizontally by the drag.
        Box(
            modifier = Modifier
                .offset { IntOffset(offset.value.roundToInt(), 0) }
                .draggable(
                    state = dragState,
                    orientation = Orientation.Horizontal,
                    enabled = enabled,
                    onDragStarted = {
                        if (openId.value != id) openId.value = null
                    },
                    onDragStopped = { velocity ->
                        crossedReveal = false
                        crossedCommit = false
                        // Project the release a little along the fling velocity, then commit,
                        // settle open at the reveal width, or close.
                        val projected = offset.value + velocity * 0.12f
                        if (projected >= commit && leading != null) run(leading)
                        else if (projected <= -commit && trailing != null) run(trailing)
                        else if (projected > reveal / 2 && leading != null) {
                            // Commit is tested before reveal. For example, an offset of 100 px
                            // with a fling of 800 px/s projects to 196 px, and at density 1, where
                            // commit is 170 px, that runs the action instead of opening the row.
                            openId.value = id
                            // onDragStopped is a suspend lambda, so this awaits the animation
                            // directly. The id is set first so other rows start closing at once.
                            offset.animateTo(reveal, Motion.snappy())
                        } else if (projected < -reveal / 2 && trailing != null) {
                            openId.value = id
                            offset.animateTo(-reveal, Motion.snappy())
                        } else {
                            // The id is cleared only if this row owns it, so closing here does not
                            // disturb a row that another gesture opened.
                            if (openId.value == id) openId.value = null
                            offset.animateTo(0f, Motion.snappy())
                        }
                    },
                ),
        ) {
            // Content is emitted first, so the overlay below sits on top of it.
            content()
            // While open, a transparent tap-eater over the row closes it.
            if (openId.value == id && offset.value != 0f) {
                // While the row is open, this overlay fills it and sends any tap to closing the
                // row instead of to the content.
                Box(modifier = Modifier.matchParentSize().plainTap(onClick = {
                    scope.launch { offset.animateTo(0f, Motion.smooth()) }
                    openId.value = null
                }))
            }
        }
    }
}

/**
 * Draws one full-height action deck pinned to the given edge, and fades its title in only when the
 * deck is expanded; tapping the deck calls onClick.
 */
@Composable
private fun BoxScope.SwipeActionView(action: SwipeAction, width: Dp, expanded: Boolean, alignment: Alignment, onClick: () -> Unit) {
    // matchParentSize takes the size of the surrounding Box without adding to its measurement, so
    // the deck follows the row's height.
    Box(modifier = Modifier.matchParentSize().padding(vertical = 2.dp), contentAlignment = alignment) {
        Row(
            modifier = Modifier
                .width(width)
                .fillMaxHeight()
                .clip(ContinuousShape(Metrics.rowRadius))
                .background(action.tint.copy(alpha = if (expanded) 1f else 0.88f))
                .plainTap(onClick = { onClick() })
                .padding(horizontal = 22.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = if (alignment == Alignment.CenterEnd) Arrangement.spacedBy(8.dp, Alignment.End) else Arrangement.spacedBy(8.dp),
        ) {
            // The icon is skipped while the deck is at most 10 dp wide. The icon and the title
            // both use ink on light tints and white on dark tints.
            if (width > 10.dp) IconView(action.icon, 18.dp, tint = if (action.tint.luminanceIsLight()) Palette.ink else Color.White)
            AnimatedVisibility(expanded, enter = fadeIn(Motion.smooth()), exit = fadeOut(Motion.smooth())) {
                Text(action.title, maxLines = 1, style = Type.sans(15.sp, FontWeight.SemiBold,
                    if (action.tint.luminanceIsLight()) Palette.ink else Color.White))
            }
        }
    }
}

/**
 * Weighted sum of the color components using Rec. 709 luma weights. Pure green gives 0.7152 and
 * counts as light; pure red gives 0.2126 and does not.
 */
private fun Color.luminanceIsLight() = (red * 0.2126f + green * 0.7152f + blue * 0.0722f) > 0.7f
