/*
 * Renders two small pieces of agent output: a thought paragraph with a thin left rail, and a
 * tappable disclosure row whose chevron animates as it opens and closes. Disclosure holds no state
 * of its own: the caller owns expanded and changes it in onTap, and the chevron then animates
 * toward the matching angle.
 */
package company.thetool.everything.features.agent

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Motion
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.tap

/**
 * Prose (model thinking): italic, in the secondary colour, with a thin
 * rounded rail on the left instead of a box.
 */
@Composable
fun AgentThoughtText(text: String) {
    // IntrinsicSize.Min makes the row as tall as its children's minimum intrinsic height, which is
    // the text's height, so the rail's fillMaxHeight spans exactly the wrapped paragraph.
    Row(Modifier.height(IntrinsicSize.Min)) {
        // A 2 dp wide bar clipped to a capsule gives the rounded rail.
        Box(
            Modifier
                .width(2.dp)
                .fillMaxHeight()
                .clip(capsule)
                .background(Palette.hairline)
        )
        // The 10 dp start padding keeps the text clear of the rail, and italics are copied onto
        // the kit style because Type.sans is called here without a font style.
        Text(
            text,
            Modifier.padding(start = 10.dp),
            style = Type.sans(13.sp, color = Palette.secondary, lineHeight = 19.sp).copy(
                fontStyle = FontStyle.Italic
            )
        )
    }
}

/** Tiny collapsible disclosure row. */
@Composable
internal fun Disclosure(
    label: String,
    tint: Color,
    italic: Boolean = false,
    expanded: Boolean,
    shimmer: Boolean = false,
    onTap: () -> Unit,
) {
    // The target is 0 when expanded and -90 when collapsed, so each toggle turns the chevron a
    // quarter turn, eased with Motion.fold rather than jumping.
    val chev by animateFloatAsState(
        targetValue = if (expanded) 0f else -90f,
        animationSpec = Motion.fold(), label = "chev"
    )
    // Tapping anywhere on the row, label or chevron, calls onTap.
    Row(
        Modifier.tap(pressedScale = 1f, onClick = { onTap() }),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The style is built once so italic applies to either label branch.
        var style = Type.sans(13.sp, color = tint)
        if (italic) style = style.copy(fontStyle = FontStyle.Italic)
        if (shimmer) {
            // Animated sheen sweeping across the label.
            AgentShimmerText(label, agent = "anthropic", style = style)
        } else {
            // Tail-ellipsize so a long step label doesn't push the chevron
            // past the row edge.
            Text(
                label, overflow = TextOverflow.Ellipsis, maxLines = 1,
                modifier = Modifier.weight(1f, fill = false),
                style = style,
            )
        }
        // The chevron takes the label's tint and the current animated angle on every
        // recomposition.
        IconView(Icon.chevronDown, 12.dp, Modifier.rotate(chev), tint = tint)
    }
}
