/*
 * Small composables for the desktop-app and messaging panels, each wrapping ui.kit pieces (`Type`,
 * `Palette`, `tap`, `semanticsLabel`, `IconView`) at fixed sizes and colours. Most are stateless:
 * the caller owns selection, busy flags and click handling. `MSDisclosure` is the one exception
 * and keeps its own open flag. Some take overlapping parameters, such as size and fontSize, or
 * `loading`, `busy` and `isLoading`, which are collapsed into one value before reaching the kit.
 */
package company.thetool.everything.features.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconAsset
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SkelLine
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.semanticsLabel
import company.thetool.everything.ui.kit.tap

// The desktop-app and messaging panels' small parts (the "MS" pieces of the integrations tab).

/** Secondary body text of a panel. */
@Composable
fun MSText(
    text: String,
    size: TextUnit = 13.sp,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = size,
    fontWeight: FontWeight? = null,
) {
    // `Color.Unspecified` marks "no colour given" and falls back to `Palette.secondary`.
    // `fontSize` defaults to `size`, so `size` counts only when `fontSize` is omitted: `size =
    // 15.sp` alone gives 15sp, but adding `fontSize = 11.sp` gives 11sp.
    Text(text, style = Type.sans(fontSize, fontWeight, if (color == Color.Unspecified) Palette.secondary else color))
}

/** A paragraph with space above it. */
@Composable
fun MSPara(text: String, top: Int = 8) {
    // `top` is a plain Int read as dp, so the default gives 8dp of space above.
    Text(text, Modifier.padding(top = top.dp), style = Type.sans(12.sp, Palette.secondary))
}

/** Vertical space of [dp] points. */
@Composable
fun MSGap(dp: Int) {
    // The Int parameter is turned into a height through the `.dp` extension.
    Spacer(Modifier.height(dp.dp))
}

/** A panel's button: a [SettingsButton] under the panels' argument names. */
@Composable
fun MSButton(
    label: String? = null,
    icon: IconAsset? = null,
    kind: SettingsButtonKind = SettingsButtonKind.Primary,
    loading: Boolean = false,
    busy: Boolean = false,
    isLoading: Boolean = false,
    disabled: Boolean = false,
    text: String? = label,
    leadingWidth: Dp = Dp.Unspecified,
    onClick: () -> Unit,
) {
    // Any of the three loading flags being true shows loading. `text` defaults to `label`, and if
    // both are passed `text` wins. `leadingWidth` sets a minimum width only when given.
    SettingsButton(
        text, icon, kind, loading = loading || busy || isLoading, disabled = disabled,
        modifier = if (leadingWidth != Dp.Unspecified) Modifier.widthIn(min = leadingWidth) else Modifier,
        onClick = onClick,
    )
}

/** A small pill button; [busy] shows a spinner. */
@Composable
fun MSPillButton(label: String, busy: Boolean, onClick: () -> Unit) {
    // Taps are disabled while busy, so repeated taps during work do nothing; the label still names
    // the button for accessibility.
    Row(
        Modifier.height(30.dp).background(Palette.ink, capsule).tap(enabled = !busy, onClick = onClick)
            .semanticsLabel(label).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The 12dp spinner sits before the label, separated by the row's 6dp gap.
        if (busy) CircularProgressIndicator(Modifier.size(12.dp), color = Palette.onInk, strokeWidth = 2.dp)
        Text(label, style = Type.sans(13.sp, FontWeight.Medium, Palette.onInk))
    }
}

/** An underlined-looking text action; [external] adds an arrow. */
@Composable
fun MSTextLink(text: String, external: Boolean = false, onClick: () -> Unit) {
    // The padding comes after `tap` in the chain, so the 4dp above and below is part of the tap
    // target.
    Row(
        Modifier.tap(onClick = onClick).semanticsLabel(text).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(text, style = Type.sans(13.sp, FontWeight.Medium, Palette.ink))
        // The arrow appears only for external links.
        if (external) IconView(Icon.arrowUpRight, 12.dp, tint = Palette.ink)
    }
}

/** A bordered inner panel. */
@Composable
fun MSPanel(padding: Dp = 12.dp, modifier: Dp = padding, content: @Composable ColumnScope.() -> Unit) {
    // Only the `modifier` value is applied as padding, and it defaults to `padding`. So
    // `MSPanel(padding = 16.dp)` pads by 16dp, while `MSPanel(modifier = 8.dp)` pads by 8dp
    // whatever `padding` is.
    Column(
        Modifier.fillMaxWidth().background(SettingsTheme.well, ContinuousShape(12.dp))
            .border(0.5.dp, Palette.hairline, ContinuousShape(12.dp)).padding(modifier),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

/** Grey lines while a panel loads. */
@Composable
fun MSBodySkeleton(lines: Int = 3) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The last line is shorter: 3 gives 240, 240 and 160dp. A count of 1 gives a single 160dp
        // line, and 0 draws nothing.
        repeat(lines) { i -> SkelLine(if (i == lines - 1) 160.dp else 240.dp, 12.dp) }
    }
}

/** A capability line with an optional note under it. */
@Composable
fun MSInfoLine(title: String, note: String?) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(title, style = Type.sans(13.sp, FontWeight.Medium, Palette.ink))
        // With a null note only the title shows.
        if (note != null) Text(note, style = Type.sans(12.sp, Palette.secondary))
    }
}

/** A title that shows or hides [content] when tapped. */
@Composable
fun MSDisclosure(title: String, content: @Composable ColumnScope.() -> Unit) {
    // Not keyed, so the disclosure starts closed each time it enters composition and stays as
    // toggled across recompositions.
    var open by remember { mutableStateOf(false) }
    Column {
        Row(
            Modifier.tap { open = !open }.semanticsLabel(title).padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The chevron points down while open and right while closed.
            IconView(if (open) Icon.chevronDown else Icon.chevronRight, 11.dp, tint = Palette.secondary)
            Text(title, style = Type.sans(12.sp, FontWeight.Medium, Palette.ink))
        }
        // The content is wrapped in a `Column` so it gets the `ColumnScope` its lambda expects,
        // and it animates in and out.
        AnimatedVisibility(open) { Column(content = content) }
    }
}

/** A radio choice with a title and subtitle. */
@Composable
fun MSRadioRow(title: String, subtitle: String?, selected: Boolean, disabled: Boolean = false, onClick: () -> Unit) {
    // The row holds no selection of its own: `selected` comes from the caller, so `onClick` must
    // update it; a disabled row ignores taps.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 44.dp).tap(enabled = !disabled, onClick = onClick).semanticsLabel(title),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The ring is ink when selected and hairline otherwise; the 9dp inner dot is drawn only
        // when selected.
        Box(
            Modifier.size(18.dp).border(1.5.dp, if (selected) Palette.ink else Palette.hairline, CircleShape),
            contentAlignment = Alignment.Center,
        ) { if (selected) Box(Modifier.size(9.dp).background(Palette.ink, CircleShape)) }
        // Weighted to take the width left after the 18dp circle and the 10dp gap.
        Column(Modifier.weight(1f)) {
            Text(title, style = Type.sans(14.sp, Palette.ink))
            if (subtitle != null) Text(subtitle, style = Type.sans(12.sp, Palette.secondary))
        }
    }
}
