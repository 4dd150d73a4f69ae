package company.thetool.everything.ui.kit

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.StateFlow

/**
 * The app's press behaviour: the element shrinks to [pressedScale] and fades to [pressedAlpha]
 * while held, plays a light haptic (unless [haptic] is false) and runs [onClick]; a long press
 * runs [onLongClick] with a firmer haptic. Disabled, it ignores touches.
 *
 * The other parameters are other spellings callers use: [pressScale], [scale] and [scaleTo] for
 * [pressedScale], [pressAlpha] for [pressedAlpha], [onLongPress] and [onHold] for [onLongClick],
 * and [action], [run], [onSelect] and [onTap] (the trailing lambda) for [onClick]; each one given
 * runs on a tap. [restScale] is the scale at rest.
 */
@OptIn(ExperimentalFoundationApi::class)
fun Modifier.tap(
    enabled: Boolean = true,
    haptic: Boolean = true,
    pressedScale: Float = 0.97f,
    pressedAlpha: Float = 0.85f,
    onLongClick: (() -> Unit)? = null,
    pressScale: Float = pressedScale,
    scale: Float = pressScale,
    scaleTo: Float = scale,
    restScale: Float = 1f,
    pressAlpha: Float = pressedAlpha,
    onLongPress: (() -> Unit)? = onLongClick,
    onHold: (() -> Unit)? = onLongPress,
    onClick: (() -> Unit)? = null,
    action: (() -> Unit)? = null,
    run: (() -> Unit)? = null,
    onSelect: (() -> Unit)? = null,
    onTap: (() -> Unit)? = null,
): Modifier = composed {
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val down = pressed && enabled
    val s by animateFloatAsState(if (down) scaleTo else restScale, spring(stiffness = 1400f), label = "tapScale")
    val a by animateFloatAsState(if (down) pressAlpha else 1f, spring(stiffness = 1400f), label = "tapAlpha")
    val long = onHold
    this
        .graphicsLayer { scaleX = s; scaleY = s; alpha = a }
        .combinedClickable(
            interactionSource = interaction,
            indication = null,
            enabled = enabled,
            onLongClick = long?.let { l -> { if (haptic) Haptic.medium(); l() } },
            onClick = {
                if (haptic) Haptic.light()
                listOfNotNull(onClick, action, run, onSelect, onTap).forEach { it() }
            },
        )
}

/** [tap] with its defaults, for callers that pass only the action. */
fun Modifier.tap(onClick: () -> Unit): Modifier = tap(enabled = true, onClick = onClick)

/** A tap with no press feedback and no haptic (backdrops, whole-row hit areas). */
fun Modifier.plainTap(onClick: () -> Unit): Modifier = composed {
    clickable(remember { MutableInteractionSource() }, indication = null, onClick = onClick)
}

/** What a screen reader says for this element (and what tests find it by). */
fun Modifier.semanticsLabel(label: String): Modifier = semantics { contentDescription = label }

/**
 * The glass surface: a translucent panel fill with a faint edge, clipped to [shape] (or to a
 * continuous [radius]). [tint] or [fill] replaces the fill with a solid colour.
 */
fun Modifier.glass(shape: Shape = capsule, tint: Color? = null, radius: Dp? = null, fill: Color? = null): Modifier = composed {
    val s = radius?.let { ContinuousShape(it) } ?: shape
    val bg = fill ?: tint ?: Palette.glass
    clip(s).background(bg, s).border(1.dp, Palette.glassBorder, s)
}

/** Glass that floats over content: [glass] with a soft drop shadow. */
fun Modifier.floatingGlass(shape: Shape): Modifier =
    shadow(14.dp, shape, ambientColor = Color.Black.copy(alpha = 0.10f), spotColor = Color.Black.copy(alpha = 0.14f))
        .glass(shape)

/** The search field's capsule: search fill with a hairline edge. */
fun Modifier.searchPill(): Modifier = composed {
    clip(capsule).background(Palette.searchFill, capsule).border(1.dp, Palette.searchBorder, capsule)
}

/** A remembered on/off state, e.g. whether a menu is open. */
@Composable
fun rememberFlag(initial: Boolean = false): MutableState<Boolean> = remember { mutableStateOf(initial) }

/** The flow's current value, recomposing when it changes. */
@Composable
fun <T> StateFlow<T>.collectAsStateValue(): T = collectAsState().value
