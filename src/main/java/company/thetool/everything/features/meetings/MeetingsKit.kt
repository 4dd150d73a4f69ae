/*
 * Compose building blocks for meeting screens: field chrome, capsule chips and pills, a segmented
 * picker, a primary action button, a switch, a wrapping chip row and an error banner. Some pieces
 * build on others: MtgMenuRowLabel draws inside MtgFieldBox, and MtgToggleRow places MtgToggle at
 * the end of a row. None of these composables keeps selection or checked state of its own. The
 * caller passes the current value and gets a callback, and the visuals change only when the new
 * value comes back in as a parameter. Each tap handler runs a haptic call first and then the
 * caller's callback, and is wrapped in remember so it is rebuilt only when its keys change.
 */
package company.thetool.everything.features.meetings

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Loader2
import company.thetool.everything.ui.kit.Motion
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.localDark
import company.thetool.everything.ui.kit.tap

/**
 * UI primitives for meeting flows: field chrome, pills, segmented picker,
 * primary button, toggles and the error banner.
 */

// ── Stock-iOS field chrome ───────────────────────────────────────────────

/**
 * Caption sitting above a field box, with an optional secondary line.
 */
@Composable
fun MtgFieldLabel(text: String, subtitle: String? = null, modifier: Modifier = Modifier) {
    // spacedBy puts 3dp only between the caption and the subtitle. With no subtitle, the column
    // holds one Text and adds no extra gap.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Text(
            text,
            style = Type.sans(13.sp, FontWeight.SemiBold, Palette.ink),
        )
        // A null subtitle skips the second line entirely. An empty string would still add a line
        // and the 3dp gap.
        if (subtitle != null) {
            Text(
                subtitle,
                style = Type.sans(12.sp, color = Palette.secondary),
            )
        }
    }
}

/** Min-height wrapper for one-line fields; caller composes text inside. */
fun Modifier.mtgField(minHeight: Dp = 44.dp): Modifier =
    then(Modifier.heightIn(min = minHeight))

/**
 * Flat input-row chrome: soft fill + faint ink hairline.
 */
@Composable
fun MtgFieldBox(
    modifier: Modifier = Modifier,
    minHeight: Dp = 44.dp,
    content: @Composable RowScope.() -> Unit,
) {
    // The same shape is used for clip and border, so the 1dp hairline follows the rounded corners
    // of the fill.
    val shape = ContinuousShape(12.dp)
    // clip comes before background, so the fill is rounded. padding comes last, so the 12dp inset
    // falls inside the border and affects only the content.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = minHeight)
            .clip(shape)
            .background(Palette.field)
            .border(1.dp, Palette.ink.copy(alpha = 0.14f), shape)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) { content() }
}

/**
 * Field-styled menu trigger: title (left) + optional value + chevron.
 */
@Composable
fun MtgMenuRowLabel(title: String, value: String? = null, modifier: Modifier = Modifier) {
    MtgFieldBox(modifier = modifier) {
        // weight(1f) gives the title all the width left after the value and chevron are measured.
        // This pushes those two to the right edge.
        Text(
            title,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            style = Type.sans(15.sp, color = Palette.ink),
        )
        // The 8dp spacer appears only with a value, so a null value leaves the chevron directly
        // after the weighted title.
        if (value != null) {
            Text(value, maxLines = 1, style = Type.sans(15.sp, color = Palette.secondary))
            Spacer(Modifier.width(8.dp))
        }
        IconView(Icon.chevronDown, 13.dp, tint = Palette.tertiary)
    }
}

// ── Capsule choice chips ─────────────────────────────────────────────────
@Composable
fun MtgChoicePill(
    label: String,
    selected: Boolean,
    icon: Icon? = null,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Both colours animate with Motion.smooth whenever `selected` flips. The pill does not hold
    // the selection itself.
    val fill by animateColorAsState(
        if (selected) Palette.ink.copy(alpha = 0.12f) else Palette.oat,
        Motion.smooth(), label = "pill",
    )
    val stroke by animateColorAsState(
        if (selected) Palette.ink.copy(alpha = 0.40f) else Color.Transparent,
        Motion.smooth(), label = "pillStroke",
    )
    // Keyed on onClick, so a new callback instance from the caller rebuilds the handler. The
    // selection haptic always fires before the callback.
    val onTap = remember(onClick) { { Haptic.selection(); onClick() } }
    // tap sits before padding, so the padded area is part of the hit target. alpha sits after
    // background and border, so the disabled 0.6 dims only the icon and label, not the fill or
    // stroke.
    Row(
        modifier = Modifier
            .height(34.dp)
            .clip(capsule)
            .background(fill)
            .border(1.dp, stroke, capsule)
            .tap(enabled = enabled, onClick = onTap)
            .padding(horizontal = 13.dp)
            .alpha(if (enabled) 1f else 0.6f),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A selected pill shows the 12dp check in place of any supplied icon. The icon shows only
        // while the pill is unselected.
        if (selected) IconView(Icon.check, 12.dp)
        else if (icon != null) IconView(icon, 13.dp)
        Text(
            label,
            style = Type.sans(
                14.sp,
                if (selected) FontWeight.SemiBold else FontWeight.Normal,
                Palette.ink,
            ),
        )
    }
}

// ── Neutral summary / person / time pill ────────────────────────────────
@Composable
fun MtgPill(
    label: String,
    selected: Boolean = false,
    leading: @Composable (() -> Unit)? = null,
    onRemove: (() -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    // Unlike MtgChoicePill, the fill switches immediately and has no animation.
    val fill = if (selected) Palette.ink.copy(alpha = 0.12f) else Palette.oat
    // The tap modifier is added only when onClick is given, so a display-only pill has no press
    // handling. End padding drops to 4dp when the remove button is present.
    Row(
        modifier = Modifier
            .height(30.dp)
            .clip(capsule)
            .background(fill)
            .then(if (onClick != null) Modifier.tap(onClick = remember(onClick) { { onClick() } }) else Modifier)
            .padding(start = 10.dp, end = if (onRemove != null) 4.dp else 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The optional leading slot (such as an avatar or icon) comes first and uses the same 6dp
        // spacing as the label.
        leading?.invoke()
        Text(
            label,
            maxLines = 1,
            style = Type.sans(
                13.sp,
                if (selected) FontWeight.SemiBold else FontWeight.Medium,
                Palette.ink,
            ),
        )
        if (onRemove != null) {
            // The remove target is an 18dp box with its own tap, separate from the pill's onClick.
            // It fires a light haptic before onRemove.
            val onRemoveTap = remember(onRemove) { { Haptic.light(); onRemove() } }
            Box(
                modifier = Modifier
                    .size(18.dp)
                    .tap(onClick = onRemoveTap),
                contentAlignment = Alignment.Center,
            ) { IconView(Icon.x, 11.dp, tint = Palette.secondary) }
        }
    }
}

// ── Segmented picker ─────────────────────────────────────────────────
@Composable
fun <T> MtgSegmented(
    options: List<Pair<T, String>>,
    selected: T,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The 3dp padding insets the segments from the bordered track, so the selected segment's card
    // fill floats inside it.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(capsule)
            .background(Palette.tabActive)
            .border(1.dp, Palette.chipBorder, capsule)
            .padding(3.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Every option gets weight(1f), so segments share the width equally. The highlight is
        // chosen with ==, so no option is highlighted when none matches `selected`, and every
        // duplicate of it is highlighted.
        for ((value, label) in options) {
            val isSel = value == selected
            val fill by animateColorAsState(
                if (isSel) Palette.card else Color.Transparent,
                Motion.smooth(), label = "seg",
            )
            // Keyed on both value and onSelect, so each segment's handler reports its own value
            // even when the callback instance stays the same.
            val onTap = remember(value, onSelect) { { Haptic.selection(); onSelect(value) } }
            // The shadow comes before clip so it is drawn outside the capsule instead of being cut
            // off. Only the selected segment gets the shadow.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(32.dp)
                    .then(
                        if (isSel) Modifier.shadow(2.dp, capsule, ambientColor = Color.Black.copy(alpha = 0.06f))
                        else Modifier,
                    )
                    .clip(capsule)
                    .background(fill)
                    .tap(pressScale = 1f, onClick = onTap),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    style = Type.sans(
                        14.sp,
                        if (isSel) FontWeight.SemiBold else FontWeight.Normal,
                        if (isSel) Palette.ink else Palette.secondary,
                    ),
                )
            }
        }
    }
}

// ── Save / primary action button ─────────────────────────────────────
@Composable
fun MtgPrimaryButton(
    title: String,
    loading: Boolean = false,
    disabled: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Taps are blocked while loading or disabled. The background dims to 0.40 only for `disabled`,
    // so a loading button keeps its full ink fill.
    val enabled = !loading && !disabled
    val onTap = remember(onClick) { { Haptic.medium(); onClick() } }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(capsule)
            .background(Palette.ink.copy(alpha = if (disabled) 0.40f else 1f))
            .tap(enabled = enabled, onClick = onTap),
        contentAlignment = Alignment.Center,
    ) {
        // The title stays composed but is fully transparent while loading. The centred spinner
        // then takes its place without the title showing through.
        Text(
            title,
            modifier = Modifier.alpha(if (loading) 0f else 1f),
            style = Type.sans(16.sp, FontWeight.SemiBold, Palette.onInk),
        )
        if (loading) {
            Loader2(color = Palette.onInk, size = 18.dp)
        }
    }
}

// ── Switch, Palette.accent when on ───────────────────────────────────
@Composable
fun MtgToggle(
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // The track animates between the accent colour and a faint ink tint as `checked` changes.
    val track by animateColorAsState(
        if (checked) Palette.accent else Palette.ink.copy(alpha = 0.16f),
        Motion.smooth(), label = "track",
    )
    // The offset is the knob's left edge. Off leaves a 2dp gap on the left; on gives 22 + 27 =
    // 49dp inside the 51dp track, a 2dp gap on the right. Vertically, 2 + 27 = 29dp inside 31dp.
    val knob by animateDpAsState(
        if (checked) 22.dp else 2.dp,
        Motion.snappy(), label = "knob",
    )
    // `checked` is a key because the handler sends !checked. Without it, the lambda would keep the
    // first value and send the same result on every tap.
    val onTap = remember(checked, onChange) { { Haptic.selection(); onChange(!checked) } }
    // The fixed 51x31dp track is the frame that the knob offsets above are measured against.
    // pressScale = 1f is passed to tap, and the 0.5 alpha covers only the knob, because it comes
    // after the track background.
    Box(
        modifier = modifier
            .width(51.dp)
            .height(31.dp)
            .clip(capsule)
            .background(track)
            .tap(enabled = enabled, pressScale = 1f, onClick = onTap)
            .alpha(if (enabled) 1f else 0.5f),
    ) {
        // The 27dp knob gets its shadow before clip, so the shadow shows outside the circle. Its
        // position comes only from the animated x offset.
        Box(
            modifier = Modifier
                .offset(x = knob, y = 2.dp)
                .size(27.dp)
                .shadow(2.dp, shape = CircleShape)
                .clip(CircleShape)
                .background(Color.White),
        )
    }
}

// ── stock-iOS toggle row (label left, switch right) ──────────────────
@Composable
fun MtgToggleRow(
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    label: @Composable RowScope.() -> Unit,
) {
    // The outer row fills the width and centres the label row and the switch vertically.
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the label take the rest so the switch sits at the right
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
        ) { label() }
        // Only checked and onChange are passed on, so the switch in this row always uses the
        // default enabled state and modifier.
        MtgToggle(checked = checked, onChange = onChange)
    }
}

// ── short section helper ───────────────────────────────────────────
/** Wrapping flow row for chips. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MtgFlow(
    horizontalGap: Dp = 6.dp,
    verticalGap: Dp = 6.dp,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // FlowRow moves chips to a new line when the width runs out. The two gaps apply between chips
    // in a line and between lines.
    FlowRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(horizontalGap),
        verticalArrangement = Arrangement.spacedBy(verticalGap),
    ) { content() }
}

// ── Event colors fed from the live store rules ───────────────────────
@Composable
fun MeetingsStore.colorsOf(ev: MtgEvent): MtgEventColors = MtgColors.of(
    ev,
    internalEmails,
    internalDomains,
    localDark.current,
)

/** Standard warning/error banner. */
@Composable
fun MtgErrorCard(text: String, modifier: Modifier = Modifier) {
    // The modifier order clip, background, padding gives a rounded tinted box with the text inset
    // 16dp inside it. The caller's modifier is applied before the clip.
    Text(
        text,
        style = Type.sans(14.sp, FontWeight.Medium, Palette.danger),
        modifier = modifier
            .fillMaxWidth()
            .clip(ContinuousShape(12.dp))
            .background(Palette.danger.copy(alpha = 0.06f))
            .padding(16.dp),
    )
}
