/*
 * Small Compose controls for the settings screen, styled from Palette, SettingsTheme and Type.
 * Most of them only draw what they are given and pass taps straight to caller callbacks. The
 * select control is the one piece that keeps local state: a remembered expanded flag that its
 * capsule sets and the picker's dismiss clears. Callers own the chosen value; the select shows
 * whichever option's id matches it and reports a new pick back as an id.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.GlassPicker
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconAsset
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PickerOption
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.semanticsLabel
import company.thetool.everything.ui.kit.tap

/**
 * Draws a capsule trigger that opens a GlassPicker over the same Box. If selection matches no
 * option id, the trigger shows label in the secondary colour and has no leading visual.
 */
@Composable
internal fun SettingsSelect(
    options: List<PickerOption>,
    selection: String,
    label: String = "Select",
    placeholder: String = "option",
    filled: Boolean = false,
    disabled: Boolean = false,
    fillWidth: Boolean = false,
    searchable: Boolean? = null,
    modifier: Modifier = Modifier,
    onSelect: (String) -> Unit,
) {
    // Kept with remember, so it lasts across recompositions, but a recreated composition starts
    // with the picker closed.
    val expanded = remember { mutableStateOf(false) }
    // If several options share an id, the first one in the list wins.
    val selected = options.firstOrNull { it.id == selection }
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        val fill = if (filled) Palette.oat else SettingsTheme.control
        // A filled select has no outline; only the unfilled variant draws the control border.
        val editBorder = if (filled) Modifier else Modifier.border(1.dp, SettingsTheme.controlBorder, capsule)
        val edit = Modifier
            .then(if (fillWidth) Modifier.fillMaxWidth() else Modifier)
            .height(34.dp)
            .clip(capsule)
            .background(fill)
            .then(editBorder)
            .alpha(if (disabled) 0.5f else 1f)
        // When disabled, the 0.5 alpha only dims the capsule, so taps must be turned off here as
        // well.
        val button = edit.tap(enabled = !disabled) { expanded.value = true }
        Row(
            modifier = button.padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (selected != null) PickerLeading(selected, 18.dp)
            Text(
                selected?.label ?: label, maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = if (fillWidth) Modifier.weight(1f) else Modifier.widthIn(max = 180.dp),
                style = Type.sans(14.sp, color = if (selected == null) Palette.secondary else Palette.ink),
            )
            IconView(Icon.chevronDown, 12.dp, color = Palette.secondary)
        }
        // The single selection is wrapped in a one-element set. Picks are passed to the caller as
        // option ids.
        GlassPicker(expanded.value, onDismiss = { expanded.value = false }, options = options,
            selection = setOf(selection), placeholder = placeholder, searchable = searchable,
            onSelect = { o -> onSelect(o.id) })
    }
}

/**
 * Chooses one leading visual by precedence. A person or an avatar URL gives an avatar; otherwise a
 * colour gives a fixed 8dp dot that ignores size; otherwise an icon is drawn at 80% of size, so
 * 18dp gives 14.4dp. If none of these apply, nothing is drawn.
 */
@Composable
internal fun PickerLeading(option: PickerOption, size: Dp = 22.dp) {
    if (option.isPerson || option.avatarUrl != null) {
        Avatar(option.label, url = option.avatarUrl, size = size)
    } else when {
        option.color != null -> Box(Modifier.size(8.dp).background(option.color, CircleShape))
        option.icon != null -> IconView(option.icon, size * 0.8f, color = Palette.ink.copy(alpha = 0.8f))
    }
}

/**
 * A 38dp round icon button. Because it shows no text, the semantics label supplies its accessible
 * name, and active switches only the fill colour.
 */
@Composable
internal fun ToolbarIcon(icon: IconAsset, active: Boolean, label: String, onClick: () -> Unit) {
    val chrome = Modifier
        .size(38.dp)
        .clip(CircleShape)
        .background(if (active) Palette.tabActive else SettingsTheme.page)
        .border(0.5.dp, SettingsTheme.controlBorder, CircleShape)
        .tap(onClick = onClick)
        .semanticsLabel(label)
    Box(modifier = chrome, contentAlignment = Alignment.Center) {
        IconView(icon, 16.dp, color = Palette.ink)
    }
}

/** A rounded dismissible filter chip. */
@Composable
internal fun FilterChip(text: String, onClear: () -> Unit) {
    // The whole chip is tappable and calls onClear, so the trailing x is a visual cue rather than
    // a separate target.
    Row(
        modifier = Modifier
            .height(26.dp)
            .background(Palette.oat, capsule)
            .tap(onClick = onClear)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text,
            maxLines = 1,
            style = Type.sans(12.sp, FontWeight.Medium, Palette.ink.copy(alpha = 0.8f)),
        )
        IconView(Icon.x, 10.dp, color = Palette.ink.copy(alpha = 0.8f))
    }
}

/** A pill badge with a leading dot (DotBadge). */
@Composable
internal fun DotBadge(text: String, dot: Color) {
    // Capitalizes only the first character, so "in review" becomes "In review". The rest is
    // unchanged, and an empty text stays empty.
    val label = text.replaceFirstChar { it.uppercase() }
    Row(
        modifier = Modifier
            .height(24.dp)
            .background(Palette.ground, capsule)
            .border(1.dp, Palette.hairline, capsule)
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(7.dp)
                .background(dot, CircleShape)
                .border(0.5.dp, Palette.hairline, CircleShape),
        )
        Text(
            label,
            style = Type.sans(12.sp, FontWeight.Medium, Palette.ink),
        )
    }
}

/** A filled continuous-corner check box (toggle). */
@Composable
internal fun SettingsCheck(checked: Boolean, size: Dp = 22.dp) {
    // Display only, with no click handling. Unchecked it is transparent with a hairline border,
    // and the 12dp check mark keeps that size whatever size is passed.
    val shape = ContinuousShape(6.dp)
    val box = Modifier
        .size(size)
        .background(if (checked) Palette.ink else Color.Transparent, shape)
        .border(1.dp, if (checked) Palette.ink else Palette.hairline, shape)
    Box(modifier = box, contentAlignment = Alignment.Center) {
        if (checked) IconView(Icon.check, 12.dp, color = Palette.onInk)
    }
}

/** A hairline rule separating the Settings sections: inset 20dp on both
 *  sides, with 26dp of space above it. */
@Composable
internal fun SettingsSeparator() {
    // Background comes after both paddings, so it paints only the 0.5dp line and leaves the
    // padding clear. The whole thing is 26.5dp tall.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .padding(top = 26.dp)
            .height(0.5.dp)
            .background(Palette.hairline),
    )
}
