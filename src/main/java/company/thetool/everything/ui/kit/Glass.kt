package company.thetool.everything.ui.kit

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.exponentialDecay
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.nav.LocalShellInsets
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/** A circular glass icon button; the close icon is drawn 1.3x larger. */
@Composable
fun GlassIconButton(
    icon: Icon,
    label: String,
    modifier: Modifier = Modifier,
    size: Dp = Metrics.floatingControl,
    iconSize: Dp = 20.dp,
    tint: Color? = null,
    onClick: () -> Unit,
) {
    // With the default 20dp, the close icon is drawn at 26dp.
    val drawn = if (icon == Icon.close) iconSize * 1.3f else iconSize
    // Clipping before the glass effect keeps it inside the circle.
    val surface = modifier.size(size).clip(CircleShape).glass(CircleShape, tint)
    // Tinted buttons use onAccent ink; untinted ones use the regular ink.
    val ink = if (tint == null) Palette.ink else Palette.onAccent
    Box(
        surface.tap(onClick = { onClick() }).semanticsLabel(label),
        contentAlignment = Alignment.Center,
    ) { IconView(icon, drawn, tint = ink) }
}

/** A capsule-shaped glass button: optional icon plus label. */
@Composable
fun GlassCapsuleButton(
    title: String,
    symbol: Icon? = null,
    tint: Color? = null,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val shape = capsule
    val ink = if (tint == null) Palette.ink else Palette.onAccent
    val surface = modifier.height(Metrics.floatingControl).clip(shape).glass(shape, tint)
    Row(
        surface.tap(onClick = { onClick() }).padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        if (symbol != null) IconView(symbol, 17.dp, tint = ink)
        Text(title, maxLines = 1, style = Type.sans(15.sp, FontWeight.SemiBold, ink))
    }
}

/**
 * An oat-filled capsule for secondary actions. [danger] tints the icon and label with the danger
 * color, [secondary] with the muted secondary ink; a disabled button is dimmed to half opacity.
 */
@Composable
fun OatButton(
    title: String? = null,
    symbol: Icon? = null,
    danger: Boolean = false,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    // The screens' other spellings (the first one given wins): label, text → title;
    // icon, systemImage → symbol; destructive, repel → danger.
    label: String? = null,
    text: String? = null,
    icon: Icon? = null,
    systemImage: Icon? = null,
    destructive: Boolean = false,
    repel: Boolean = false,
    secondary: Boolean = false,
    onClick: () -> Unit,
) {
    val title = title ?: label ?: text ?: ""
    val symbol = symbol ?: icon ?: systemImage
    val danger = danger || destructive || repel
    val ink = if (danger) Palette.danger else if (secondary) Palette.secondary else Palette.ink
    val shape = capsule
    // The tap sits before padding, so the whole capsule is touchable. Alpha comes after the
    // background, so only the icon and label fade and the oat fill stays opaque.
    val surface = modifier.height(34.dp).clip(shape).background(Palette.oat).tap(enabled, onClick = { onClick() })
    Row(
        surface.padding(horizontal = 14.dp).alpha(if (enabled) 1f else 0.5f),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (symbol != null) IconView(symbol, 15.dp, tint = ink)
        Text(title, maxLines = 1, style = Type.chip.copy(color = ink))
    }
}

/**
 * The off-black primary button. [loading] hides the label behind an in-button spinner and
 * disables taps.
 */
@Composable
fun PrimaryCapsule(
    title: String,
    loading: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val shape = capsule
    // The tap sits before padding, so the full 53dp capsule responds. Taps are off while loading.
    val surface = modifier.height(53.dp).defaultMinSize(minWidth = 120.dp).clip(shape)
        .background(Palette.offBlack).tap(enabled = !loading, onClick = { onClick() }).padding(horizontal = 12.dp)
    Box(surface, contentAlignment = Alignment.Center) {
        // The label is made transparent rather than removed, so it keeps its width and the button
        // doesn't shrink while the spinner shows.
        Text(title, Modifier.alpha(if (loading) 0f else 1f), style = Type.sans(15.sp, FontWeight.Medium, Palette.onInk))
        if (loading) Loader2(Palette.onInk, 18.dp)
    }
}

/** A colored full-width button; when disabled the fill fades to 40% alpha. */
@Composable
fun TintedButton(title: String, color: Color, enabled: Boolean = true, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // A disabled button keeps its hue, and only the alpha drops to 0.4.
    val c = if (enabled) color else color.copy(alpha = 0.4f)
    val shape = ContinuousShape(23.dp)
    val surface = modifier.fillMaxWidth().height(54.dp).clip(shape)
        .background(c).tap(enabled, onClick = { onClick() })
    Box(surface, contentAlignment = Alignment.Center) {
        Text(title, style = Type.sans(16.sp, FontWeight.SemiBold, Color.White))
    }
}

/** A sheet navigation bar: centered [title], an optional close button at the start and an optional icon action at the end. */
@Composable
fun SheetHeader(
    title: String,
    onClose: (() -> Unit)? = null,
    topAction: Triple<Icon, String, () -> Unit>? = null,
) {
    Box(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 14.dp).height(Metrics.floatingControl),
        contentAlignment = Alignment.Center,
    ) {
        Text(title, maxLines = 1, style = Type.sheetTitle)
        // The close button and the action are overlaid at the edges of the same box that centers
        // the title.
        if (onClose != null) {
            GlassIconButton(Icon.close, "Close", Modifier.align(Alignment.CenterStart), onClick = { onClose() })
        }
        if (topAction != null) {
            GlassIconButton(
                topAction.first,
                topAction.second,
                Modifier.align(Alignment.CenterEnd),
                onClick = { topAction.third() },
            )
        }
    }
}

/**
 * The standard modal bottom sheet: continuous top corners, a light scrim and a drag handle above
 * [content]. [skipPartiallyExpanded] makes the sheet skip its half-expanded state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StandardSheet(
    onDismiss: () -> Unit,
    skipPartiallyExpanded: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = skipPartiallyExpanded)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = state,
        shape = ContinuousShape(28.dp, 28.dp, 0.dp, 0.dp),
        containerColor = Palette.ground,
        contentColor = Palette.ink,
        scrimColor = Color.Black.copy(alpha = 0.22f),
        dragHandle = { BottomSheetDefaults.DragHandle() },
        contentWindowInsets = { WindowInsets(0) },
    ) {
        Column(Modifier.navigationBarsPadding(), content = content)
    }
}

/**
 * A card that rises from the bottom over a dimmed backdrop. Driven by [visible]; a back press or a
 * tap on the backdrop calls [onDismiss], and the card can also be dragged down to dismiss it. Its
 * height is capped at [maxHeightFraction] of the screen height.
 */
@Composable
fun RisingCard(
    visible: Boolean = false,
    onDismiss: () -> Unit,
    maxHeightFraction: Float? = null,
    // The screens' other spellings: open → visible (either shows the card); frac → maxHeightFraction.
    open: Boolean = false,
    frac: Float? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val visible = visible || open
    val maxHeightFraction = maxHeightFraction ?: frac ?: 0.62f
    val transition = remember { MutableTransitionState(false) }
    // Assigned on every recomposition, so the backdrop and the card follow one transition state
    // and start and finish together.
    transition.targetState = visible
    // Once hidden and the exit animation has finished, nothing is composed; while the exit runs,
    // both layers stay composed so they can animate out.
    if (!transition.currentState && !transition.targetState && transition.isIdle) return
    // Back is intercepted only while visible; during the exit animation the press passes through.
    if (visible) BackHandler(onBack = { onDismiss() })
    // The height cap is a share of this value, e.g. 800dp × 0.62 = 496dp.
    val screenHeight = LocalConfiguration.current.screenHeightDp.dp
    val shellBottom = LocalShellInsets.current.bottom

    Box(Modifier.fillMaxSize()) {
        // Dimmed backdrop; tapping it dismisses the card.
        AnimatedVisibility(
            transition,
            enter = fadeIn(Motion.smooth()),
            exit = fadeOut(Motion.smooth()),
        ) {
            Box(
                Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.18f))
                    .plainTap { onDismiss() }
            )
        }
        // Bottom-anchored; the shell's chrome (tab bar and home bar), or the keyboard while it is up, and the card
        // inset keep it clear of the screen edges.
        AnimatedVisibility(
            transition,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = slideInVertically(Motion.rise()) { it },
            exit = slideOutVertically(Motion.smooth()) { it },
        ) {
            // Remembered inside the animated content, which leaves composition after the exit, so
            // each new appearance starts at offset 0.
            val dragOffset = remember { Animatable(0f) }
            val scope = rememberCoroutineScope()
            // The offset comes after padding and before shadow and clip, so the shadow, rounded
            // clip and panel all move with the drag.
            Column(
                Modifier
                    .windowInsetsPadding(WindowInsets.navigationBars.union(WindowInsets.ime).union(WindowInsets(bottom = shellBottom)))
                    .padding(Metrics.cardInset)
                    .offset { IntOffset(0, dragOffset.value.roundToInt().coerceAtLeast(0)) }
                    .shadow(24.dp, floatingCardShape, ambientColor = Color.Black.copy(alpha = 0.18f))
                    .clip(floatingCardShape)
                    .background(Palette.panel)
                    .heightIn(max = screenHeight * maxHeightFraction)
                    .pointerInput(Unit) {
                        // Created once per pointer-input block, so positions from every drag on
                        // this card feed the same tracker.
                        val velocityTracker = VelocityTracker()
                        detectVerticalDragGestures(
                            onDragEnd = {
                                val velocity = velocityTracker.calculateVelocity().y
                                scope.launch {
                                    // Only release speed decides. A downward release faster than
                                    // 1200 px/s dismisses the card; any slower release springs
                                    // back however far it was dragged.
                                    if (velocity > 1200f) {
                                        // Carry the card closed at the release velocity.
                                        dragOffset.animateDecay(velocity, exponentialDecay())
                                        // Called only after the decay finishes, so the card is
                                        // carried off before the caller hides it.
                                        onDismiss()
                                    } else {
                                        dragOffset.animateTo(0f, Motion.smooth())
                                    }
                                }
                            },
                            onDragCancel = {
                                scope.launch { dragOffset.animateTo(0f, Motion.smooth()) }
                            },
                            onVerticalDrag = { change, delta ->
                                scope.launch {
                                    // Clamped at 0 so the card can only be pulled down, never
                                    // lifted above its resting place.
                                    dragOffset.snapTo((dragOffset.value + delta).coerceAtLeast(0f))
                                }
                                velocityTracker.addPosition(change.uptimeMillis, change.position)
                            },
                        )
                    }
                    // Swallow taps so they don't reach the backdrop.
                    .plainTap {},
                content = content,
            )
        }
    }
}

/** A full-screen box for overlay content. */
@Composable
fun Overlay(content: @Composable BoxScope.() -> Unit) {
    androidx.compose.foundation.layout.Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart, content = content)
}
