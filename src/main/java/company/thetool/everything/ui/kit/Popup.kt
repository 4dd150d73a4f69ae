package company.thetool.everything.ui.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import androidx.compose.ui.window.Popup as WindowPopup

/** Where a [Popup] lines up with its anchor along one axis. */
enum class PopupAlignment { Start, Center, End }

/**
 * Places a popup against its anchor. Horizontally [h] lines the popup's start, centre or end up
 * with the anchor's. Vertically the popup opens under the anchor (or over it when [above]); [v]
 * Start overlaps the anchor from its top edge instead, Center centres on it. The result is kept
 * inside the window.
 */
private class PopupPlacer(
    private val above: Boolean,
    private val h: PopupAlignment,
    private val v: PopupAlignment,
    private val gapPx: Int,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val w = popupContentSize.width
        val ht = popupContentSize.height
        val x = when (h) {
            PopupAlignment.Start -> anchorBounds.left
            PopupAlignment.Center -> anchorBounds.center.x - w / 2
            PopupAlignment.End -> anchorBounds.right - w
        }
        val y = when {
            above -> anchorBounds.top - gapPx - ht
            v == PopupAlignment.Start -> anchorBounds.top
            v == PopupAlignment.Center -> anchorBounds.center.y - ht / 2
            else -> anchorBounds.bottom + gapPx
        }
        return IntOffset(
            x.coerceIn(0, maxOf(0, windowSize.width - w)),
            y.coerceIn(0, maxOf(0, windowSize.height - ht)),
        )
    }
}

/**
 * A small floating list anchored to the composable it is placed beside: shown while [open], a
 * tap outside calls [onDismiss]. At least [minWidth] wide.
 */
@Composable
fun Popup(
    open: Boolean,
    onDismiss: () -> Unit,
    above: Boolean = false,
    hAlignment: PopupAlignment = PopupAlignment.Start,
    vAlignment: PopupAlignment = PopupAlignment.End,
    minWidth: Dp = 180.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    if (!open) return
    val gap = with(LocalDensity.current) { 6.dp.roundToPx() }
    WindowPopup(
        popupPositionProvider = PopupPlacer(above, hAlignment, vAlignment, gap),
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        PanelSurface(Modifier.widthIn(min = minWidth, max = 340.dp).width(IntrinsicSize.Max), radius = 18.dp) {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()).padding(vertical = 6.dp)) {
                content()
            }
        }
    }
}

/** One row of a [Popup]: the [title], and a trailing [icon] such as the check of the current pick. */
@Composable
fun PopupItem(
    title: String,
    icon: Icon? = null,
    destructive: Boolean = false,
    onClick: () -> Unit,
) {
    val tint = if (destructive) Palette.danger else Palette.ink
    Row(
        Modifier
            .fillMaxWidth()
            .tap(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(title, style = Type.sans(15.sp, color = tint), maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        if (icon != null) IconView(icon, 15.dp, Modifier, tint)
    }
}

/**
 * A capsule button with an optional leading [icon]: [fill] behind, [tint] on the text and
 * [iconTint] on the icon. [fullWidth] stretches it across its row; a disabled one ignores taps.
 */
@Composable
fun MenuButton(
    title: String,
    icon: Icon? = null,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = Palette.ink,
    iconTint: Color = tint,
    fill: Color = Palette.card,
    enabled: Boolean = true,
    fullWidth: Boolean = false,
) {
    Row(
        modifier
            .then(if (fullWidth) Modifier.fillMaxWidth() else Modifier)
            .height(48.dp)
            .clip(capsule)
            .background(fill)
            .tap(enabled = enabled, onClick = onClick)
            .semanticsLabel(title)
            .padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) IconView(icon, 16.dp, Modifier, iconTint)
        Text(title, style = Type.sans(15.sp, FontWeight.SemiBold, tint), maxLines = 1)
    }
}

/**
 * A row of a menu panel drawn with a Material [icon]. A [danger] row is red; a disabled row is
 * dimmed and ignores taps.
 */
@Composable
fun MenuItem(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    danger: Boolean = false,
) {
    val tint = (if (danger) Palette.danger else Palette.ink).copy(alpha = if (enabled) 1f else 0.4f)
    Row(
        Modifier
            .fillMaxWidth()
            .tap(enabled = enabled, onClick = onClick)
            .padding(horizontal = PanelStyle.rowInsetX, vertical = PanelStyle.rowInsetY),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(Modifier.size(20.dp), contentAlignment = Alignment.Center) {
            androidx.compose.material3.Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(18.dp))
        }
        Text(label, style = Type.sans(15.sp, color = tint), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
