package company.thetool.everything.nav

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.data.AppSession
import company.thetool.everything.ui.kit.Adaptive
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

import java.time.LocalDate

/**
 * Pieces of the shell's *visual* language — app-tile glyphs, the sheet-tab icon, and the
 * Agent mark. Colours and alphas come from [ShellTheme].
 */

// ---- App tile & hub glyphs ------------------------------------------------------------------

/**
 * The flat glyph for an app tile / hub action: the [Icon]'s svg, with the calendar tile
 * layering the current day of the month on top in its own ink.
 */
@Composable
fun TileGlyph(icon: Icon, size: Dp = 24.dp) {
    Box(Modifier.size(size), contentAlignment = Alignment.TopStart) {
        // The whole glyph tints with `tileInk`, resolved through [Adaptive].
        IconView(icon, size, tint = Adaptive.current(ShellTheme.tileInk))
        if (icon == Icon.tileCalendar) {
            // The calendar digit in its own hue.
            val digitInk = Adaptive.current(ShellTheme.calendarInk)
            // The digit scales with the glyph: 8.5sp on a 24dp glyph.
            val digitSize = (8.5f * size.value / 24f).sp
            Box(
                Modifier
                    .size(size)
                    .offset { IntOffset(0, (size.toPx() * 0.1875f).toInt()) }, // 4.5/24 = 0.1875
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    // Local (this-device's) day — the calendar ticks at your midnight, not UTC's.
                    LocalDate.now().dayOfMonth.toString(),
                    style = Type.sans(
                        size = digitSize, weight = FontWeight.SemiBold,
                        color = digitInk,
                    ),
                )
            }
        }
    }
}

/**
 * An app's face tile (bottom-action hubs) — the flat [TileGlyph] centred on a rounded panel:
 * a faint ink fill when inactive, a raised white panel with an accent rim when selected.
 */
@Composable
fun AppTileIcon(icon: Icon, size: Dp = 52.dp, scale: Float = 0.5f, selected: Boolean = false) {
    // Inactive: a faint ink fill so the icon reads on the glass. Active: the white panel with a
    // soft drop shadow and an accent border.
    val shape = ContinuousShape(size * 0.30f)
    // Modifier order matters here: the shadow comes first, then the background, then the border on
    // top. The corner radius is 30% of the tile, 15.6dp at 52dp.
    val active = if (selected) Modifier
        .shadow(5.dp, shape, ambientColor = Color.Black.copy(alpha = 0.1f), spotColor = Color.Black.copy(alpha = 0.1f))
        .background(Adaptive.current(ShellTheme.tileActive), shape)
        .border(2.dp, Palette.accent.copy(alpha = 0.35f), shape) // accent rim on the active tile
    else Modifier.background(Palette.ink.copy(alpha = ShellTheme.tileFillAlpha), shape)
    Box(Modifier.size(size).then(active), contentAlignment = Alignment.Center) {
        // The glyph is `scale` of the tile, 26dp by default, centred by the Box.
        TileGlyph(icon, size * scale)
    }
}

// ---- Sheet-tab icons ------------------------------------------------------------------------

/**
 * The sheet tab bar's left icon — an outlined rounded square with a tinted lower panel and a
 * short bar, drawn on a 24-unit grid scaled to the canvas.
 */
@Composable
fun SheetMenuGlyph(size: Dp = 23.dp, color: Color = Palette.ink) {
    Canvas(Modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height
        // Every length is on a 24-unit grid. Widths and radii scale with w and heights with h, so
        // a non-square canvas stretches the glyph.
        val strokeWidth = 1.75f * w / 24f
        val stroke = Stroke(width = strokeWidth, cap = StrokeCap.Round)
        val left = w * 3f / 24f
        val boxWidth = w * 18f / 24f
        // This radius serves both the outline's corners and the panel's bottom corners, so the two
        // curves line up where they meet.
        val radius = 4f * w / 24f
        drawRoundRect(
            color = color,
            topLeft = Offset(left, 3f * h / 24f),
            size = Size(boxWidth, 18f * h / 24f),
            cornerRadius = CornerRadius(radius, radius),
            style = stroke,
        )
        // The lower panel: a rounded rectangle whose top corners are tighter than the bottom ones.
        val top = 11f * h / 24f
        val right = left + boxWidth
        // The panel's bottom lands at 21 of 24 units (11 + 10), the same edge as the outline (3 +
        // 18), so both share that bottom edge and corner radius.
        val bottom = h * 10f / 24f + top
        val topRadius = 2.5f * w / 24f
        // The path runs clockwise from just past the top-left corner. Each quadraticTo rounds one
        // corner, with the corner point as its control.
        val fold = Path().apply {
            moveTo(left + topRadius, top)
            lineTo(right - topRadius, top)
            quadraticTo(right, top, right, top + topRadius)
            lineTo(right, bottom - radius)
            quadraticTo(right, bottom, right - radius, bottom)
            lineTo(left + radius, bottom)
            quadraticTo(left, bottom, left, bottom - radius)
            lineTo(left, top + topRadius)
            quadraticTo(left, top, left + topRadius, top)
            close()
        }
        // The translucent fill goes first so the full-strength stroke draws over its edge.
        drawPath(fold, color.copy(alpha = 0.18f))
        drawPath(fold, color, style = stroke)
        val barY = h * 14.5f / 24f
        drawLine(color, Offset(10f * w / 24f, barY), Offset(w * 14f / 24f, barY), strokeWidth = strokeWidth, cap = StrokeCap.Round)
    }
}

// ---- Agent tile icon ------------------------------------------------------------------------

/**
 * The Agent hub button's glyph: the flat mark of the user's preferred provider (OpenAI /
 * Cursor), falling back to the Anthropic mark.
 */
@Composable
fun AgentFlatMark(size: Dp = 22.dp, color: Color = Palette.ink) {
    // Anthropic is the default when no preference is set.
    val preferred = AppSession.profile.value?.preferredAgent ?: "anthropic"
    // Any value other than "openai" or "cursor", including an unrecognised one, shows the
    // Anthropic mark.
    when (preferred) {
        "openai" -> IconView(Icon.agentOpenai, size, tint = color)
        "cursor" -> IconView(Icon.agentCursor, size, tint = color)
        else -> Box(Modifier.size(size), contentAlignment = Alignment.Center) {
            IconView(Icon.agentAnthropic.asset, size, tint = color, sized = false)
        }
    }
}
