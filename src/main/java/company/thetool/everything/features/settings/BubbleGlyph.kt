/*
 * Shows the bubble face on the settings screen. BubbleFace reads the icon choice from the node and
 * shows a remote image for the custom icon when a URL is set. Otherwise it hands a BubbleIcon to
 * BubbleGlyph, which parses that icon's path strings once and strokes each of them onto a canvas.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import company.thetool.everything.ui.kit.RemoteImage

// ── Shared bubble renderers ───────────────────────────────────────────────────
//
// The glyph is drawn from the icon's SVG paths (24 x 24 units), scaled to fit
// `size` dp. Strokes are 2 units wide with round caps and joins.

@Composable
internal fun BubbleGlyph(icon: BubbleIcon, size: Dp, color: Color) {
    // Keyed on icon, so recompositions with the same icon reuse the parsed paths instead of
    // parsing again.
    val paths = remember(icon) {
        icon.paths.map { PathParser().parsePathString(it).toPath() }
    }
    Canvas(modifier = Modifier.size(size)) {
        // minDimension keeps the 24-unit grid square in a non-square canvas; a 48 px canvas gives
        // scale 2, so the 2-unit stroke draws 4 px wide.
        val scale = this.size.minDimension / 24f
        withTransform({ this.scale(scale, scale, Offset.Zero) }) {
            paths.forEach {
                drawPath(
                    path = it,
                    color = color,
                    style = Stroke(width = 2f, cap = StrokeCap.Round, join = StrokeJoin.Round),
                )
            }
        }
    }
}

/** Renders the configured bubble face, including the custom image when used. */
@Composable
internal fun BubbleFace(node: SJ, size: Dp) {
    // A missing bubble_icon value falls back to chat.
    val iconName = node.get("bubble_icon").string ?: "chat"
    val customUrl = node.get("bubble_custom_icon_url").text
    // "custom" with no URL takes the glyph branch instead.
    if (iconName == "custom" && customUrl != null) {
        RemoteImage(customUrl, modifier = Modifier.size(size), scale = ContentScale.Fit)
    } else {
        // Any name matching no BubbleIcon entry draws the chat glyph.
        BubbleGlyph(
            BubbleIcon.entries.firstOrNull { it.name == iconName } ?: BubbleIcon.chat,
            size,
            Color.White,
        )
    }
}
