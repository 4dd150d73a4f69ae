/*
 * Shared Compose building blocks for the calls screens: a press modifier, breathing text, capsule
 * tabs, chips, pills, circular pickers, buttons and spacers. Most of them build the same way: they
 * clip to a capsule or circle, paint a tinted fill based on Palette.ink, and set text through
 * Type.sans. keyPress wraps the kit's tap with a fixed 0.96 scale and 0.82 alpha, and the buttons
 * reuse it. InkButton feeds its waiting flag into ShimmerText. Selection state lives with the
 * caller: tabs and chips only animate their fill toward what they are given and report taps
 * through their callbacks.
 */
package company.thetool.everything.features.calls

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Motion
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.tap

/**
 * Only the horizontal sides get the gutter, so top and bottom padding stay zero.
 */
val GutterPadding: PaddingValues = PaddingValues(horizontal = Metrics.gutter)

// A pressable block that scales slightly under the finger.
fun Modifier.keyPress(enabled: Boolean = true, haptic: Boolean = false, onLongClick: (() -> Unit)? = null, onClick: () -> Unit): Modifier =
    tap(enabled = enabled, haptic = haptic, pressedScale = 0.96f, pressedAlpha = 0.82f, onLongClick = onLongClick, onClick = onClick)

// Single-line text that gently breathes its alpha while catching up.
@Composable
fun ShimmerText(text: String, style: TextStyle, catchingUp: Boolean = true, modifier: Modifier = Modifier) {
    // When not catching up, this returns early with plain text, so no infinite transition is
    // created or kept running.
    if (!catchingUp) { Text(text, style = style, modifier = modifier, maxLines = 1); return }
    val transition = rememberInfiniteTransition(label = "shimmer")
    // The alpha climbs from 0.45 to 1 over 900 ms, then RepeatMode.Reverse plays it back down, so
    // one full breath takes 1800 ms.
    val alpha by transition.animateFloat(
        initialValue = 0.45f, targetValue = 1f,
        animationSpec = infiniteRepeatable(androidx.compose.animation.core.tween(900, easing = Motion.pulseEasing), RepeatMode.Reverse),
        label = "shimmerAlpha",
    )
    // The alpha is chained after the caller's modifier, so it fades whatever that modifier draws
    // as well.
    Text(text, style = style, modifier = modifier.alpha(alpha), maxLines = 1)
}

/* Capsule tabs; the selected one sits in a filled capsule. */
@Composable
fun CapsuleTabs(
    options: List<Pair<String, String>>, selected: String,
    modifier: Modifier = Modifier, size: Float = 14f, minHeight: Dp = 34.dp, trackedRow: Boolean = true,
    select: (String) -> Unit,
) {
    // Clip, then background, then padding insets each tab 4dp inside a faint capsule track. With
    // trackedRow false the caller's modifier is used unchanged.
    val track = if (trackedRow) Modifier
        .clip(capsule)
        .background(Palette.ink.copy(alpha = 0.04f))
        .padding(4.dp) else Modifier
    Row(modifier = modifier.then(track), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
        // Each pair is a value and its label, and selection compares values only. If selected
        // matches no value, no tab is filled. If two options share a value, both fill, and both
        // report that same value.
        options.forEach { (value, label) ->
            val active = value == selected
            // One colour animation per tab, keyed by its position in the loop. If options are
            // reordered or resized, the running animations stay with their positions, not with the
            // values.
            val fill by androidx.compose.animation.animateColorAsState(if (active) Palette.tabActive else Color.Transparent, Motion.smooth(), label = "tab")
            Box(
                modifier = Modifier
                    .height(minHeight)
                    .clip(capsule)
                    .background(fill)
                    .tap(haptic = false) { Haptic.selection(); select(value) }
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Inactive labels use ink at 55% alpha, and the active label uses full ink.
                Text(label, maxLines = 1, style = Type.sans(size.sp, FontWeight.Medium, if (active) Palette.ink else Palette.ink.copy(alpha = 0.55f)))
            }
        }
    }
}

/* Filter chip; selected inverts. */
@Composable
fun FilterChip(label: String, selected: Boolean, hasChevron: Boolean = false, onClick: () -> Unit) {
    // The fill animates between solid ink and 5% ink.
    val fill by androidx.compose.animation.animateColorAsState(if (selected) Palette.ink else Palette.ink.copy(alpha = 0.05f), Motion.smooth(), label = "chip")
    // The text colour switches at once while the fill is still animating.
    val ink = if (selected) Palette.onInk else Palette.ink.copy(alpha = 0.75f)
    Row(
        modifier = Modifier
            .height(30.dp)
            .clip(capsule)
            .background(fill)
            .tap(haptic = false) { Haptic.selection(); onClick() }
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, maxLines = 1, style = Type.sans(13.sp, FontWeight.Medium, ink))
        // The chevron is drawn at 60% of the label colour, so it dims along with the label.
        if (hasChevron) IconView(Icon.chevronDown, size = 9.dp, tint = ink.copy(alpha = 0.6f))
    }
}

/* A horizontally-scrolling chip row — the off-screen tail scrolls sideways
 * instead of word-wrapping into an extra row. */
@Composable
fun ChipScroller(
    modifier: Modifier = Modifier, spacing: Dp = 6.dp,
    content: @Composable RowScope.() -> Unit,
) {
    // Padding comes after horizontalScroll, so the gutter sits inside the scrolled content. The
    // first chip starts at the gutter, and the last one keeps a gutter after it once scrolled to
    // the end.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = Metrics.gutter),
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/**
 * A small capsule: a 7dp dot in CallDisposition's colour for the value, on a 28% tint of that
 * colour, beside the label CallDisposition gives for the value.
 */
@Composable
fun CallDispositionPill(value: String) {
    val tint = CallDisposition.color(value)
    Row(
        modifier = Modifier
            .height(22.dp)
            .clip(capsule)
            .background(tint.copy(alpha = 0.28f))
            .padding(horizontal = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(7.dp).background(tint, CircleShape))
        Text(
            CallDisposition.label(value), maxLines = 1, style = Type.sans(11.sp, FontWeight.Medium, Palette.ink.copy(alpha = 0.8f)),
        )
    }
}

@Composable
fun CallActionButton(
    icon: Icon, label: String, active: Boolean = false, onClick: () -> Unit,
) {
    // The press modifier is on the whole column, so the circle and the label below it scale
    // together and both respond to the tap.
    Column(
        modifier = Modifier.keyPress(haptic = true, onClick = onClick),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Active inverts the circle to solid ink with onInk glyphs. Inactive uses a 7% ink disc
        // with an ink glyph.
        val fill = if (active) Palette.ink else Palette.ink.copy(alpha = 0.07f)
        val ink = if (active) Palette.onInk else Palette.ink
        Box(Modifier.size(56.dp).background(fill, CircleShape), contentAlignment = Alignment.Center) {
            IconView(icon, 20.dp, tint = ink)
        }
        Spacer(Modifier.height(6.dp))
        Text(label, style = Type.sans(12.sp, FontWeight.Medium, Palette.ink.copy(alpha = 0.8f)))
    }
}

/**
 * A round selector. Selected, it is filled with ink and shows a check. Unselected, it is
 * transparent with a 1.5dp ring at 25% ink.
 */
@Composable
fun PickCircle(selected: Boolean, size: Dp = 24.dp) {
    val ring by androidx.compose.animation.animateColorAsState(
        if (selected) Palette.ink else Color.Transparent, Motion.smooth(), label = "pick",
    )
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(ring)
            .then(if (!selected) Modifier.border(1.5.dp, Palette.ink.copy(alpha = 0.25f), CircleShape) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // The check is half the circle's size, for example a 12dp check in the default 24dp
        // circle.
        if (selected) IconView(Icon.check, size = size * 0.5f, tint = Palette.onInk)
    }
}

@Composable
fun FilterPill(text: String, icon: Icon? = null, leading: (@Composable () -> Unit)? = null, hasChevron: Boolean = true) {
    Row(
        modifier = Modifier
            .height(34.dp)
            .clip(capsule)
            .background(Palette.ink.copy(alpha = 0.05f))
            .border(1.dp, Palette.hairline, capsule)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A leading composable takes priority over icon. When both are null, the text comes first.
        when {
            leading != null -> leading()
            icon != null -> IconView(icon, 13.dp, tint = Palette.secondary)
        }
        Text(text, maxLines = 1, style = Type.sans(13.sp, FontWeight.Medium, Palette.ink))
        if (hasChevron) IconView(Icon.chevronDown, 11.dp, tint = Palette.secondary)
    }
}

/**
 * A compact 20dp capsule label with an optional 10dp icon. The icon and text share 75% ink.
 */
@Composable
fun SmallChip(text: String, icon: Icon? = null) {
    Row(
        modifier = Modifier
            .height(20.dp)
            .clip(capsule)
            .background(Palette.ink.copy(alpha = 0.06f))
            .padding(horizontal = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) IconView(icon, 10.dp, tint = Palette.ink.copy(alpha = 0.75f))
        Text(text, maxLines = 1, style = Type.sans(11.sp, FontWeight.Medium, Palette.ink.copy(alpha = 0.75f)))
    }
}

/* The full-width primary button with an optional wait shimmer. */
@Composable
fun InkButton(
    title: String, isEnabled: Boolean = true, waiting: Boolean = false,
    fill: Color = Palette.ink, ink: Color = Palette.onInk,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The button counts as live only when isEnabled is true and waiting is false. For example,
    // isEnabled true with waiting true gives a 0.35-alpha fill, ignores taps, and makes the title
    // breathe.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(capsule)
            .background(fill.copy(alpha = if (isEnabled && !waiting) 1f else 0.35f))
            .keyPress(enabled = isEnabled && !waiting, haptic = true, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // catchingUp follows waiting, so the title shimmers only while waiting and is plain text
        // otherwise.
        ShimmerText(title, Type.sans(16.sp, FontWeight.SemiBold, ink), catchingUp = waiting)
    }
}

/**
 * A secondary full-width button at the same 50dp height as InkButton. It has no disabled or
 * waiting state.
 */
@Composable
fun QuietButton(title: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(capsule)
            .background(Palette.ink.copy(alpha = 0.07f))
            .keyPress(haptic = true, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(title, style = Type.sans(16.sp, FontWeight.Medium, Palette.ink)) }
}

@Composable
fun OutlineButton(title: String, icon: Icon? = null, onClick: () -> Unit) {
    // keyPress comes before padding, so the 14dp side padding is part of the press area. The
    // border comes before keyPress and is drawn outside the pressed scaling.
    Row(
        modifier = Modifier
            .height(38.dp)
            .clip(capsule)
            .border(1.dp, Palette.hairline, capsule)
            .keyPress(haptic = true, onClick = onClick)
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No tint is passed here, so the icon uses IconView's default colour.
        if (icon != null) IconView(icon, 14.dp)
        Text(title, style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
    }
}

/**
 * Fixed-height vertical spacer, for use inside Columns.
 */
@Composable
fun VGap(height: Dp) = Spacer(Modifier.height(height))

/**
 * Fixed-width horizontal spacer, for use inside Rows.
 */
@Composable
fun HGap(width: Dp) = Spacer(Modifier.width(width))
