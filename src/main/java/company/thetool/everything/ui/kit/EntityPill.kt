/*
 * Draws two capsule-shaped chips in Compose that share the same fill, 1dp border, 6dp spacing
 * between children and optional click handling. EntityPill shows a small person avatar or company
 * mark before a single-line name, and ItemPill shows an optional colored dot and icon before a
 * label. In both, the tap modifier is added only when a click handler is given.
 */
package company.thetool.everything.ui.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Shared app pill chrome: 26dp capsule, hairline border. */
@Composable
fun EntityPill(
    name: String,
    imageUrl: String? = null,
    logoUrl: String? = null,
    kind: EntityKind = EntityKind.Person,
    width: Dp = 130.dp,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    // The tap modifier sits after clip and border but before padding, so the tappable area is the
    // whole clipped capsule, including its padding.
    val tapArea = if (onClick != null) Modifier.tap(onClick = onClick) else Modifier
    Row(
        modifier = modifier
            .height(26.dp)
            .clip(capsule)
            .background(Palette.chipFill)
            .border(1.dp, Palette.chipBorder, capsule)
            .then(tapArea)
            .padding(start = 4.dp, end = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        when (kind) {
            EntityKind.Person -> Avatar(name, imageUrl, 18.dp)
            // For companies, a non-blank imageUrl takes precedence and logoUrl is ignored. A null
            // or blank imageUrl goes to CompanyLogo with logoUrl instead.
            EntityKind.Company -> if (!imageUrl.isNullOrBlank()) {
                // Squircle fallback letter with the logo drawn on top.
                Box(
                    Modifier.size(18.dp)
                        .clip(ContinuousShape(5.dp))
                        .background(Palette.oat),
                    contentAlignment = Alignment.Center,
                ) {
                    // This takes the first character of the name in upper case, so "acme" shows
                    // "A". An empty name shows no letter.
                    Text(name.take(1).uppercase(), style = Type.sans(9.sp, FontWeight.SemiBold, Palette.ink.copy(alpha = 0.7f)))
                    // Box draws its children in order, so this image is stacked above the letter.
                    RemoteImage(imageUrl, Modifier.size(18.dp), ContentScale.Fit, Color.White)
                }
            } else {
                CompanyLogo(name, logoUrl, 18.dp)
            }
        }
        // Only an exactly empty name becomes "Unknown". A blank name such as " " is kept, and the
        // avatar and logo still receive the raw name.
        val label = name.ifEmpty { "Unknown" }
        // The label is capped at width (130dp by default), and longer names end in an ellipsis.
        Text(
            label,
            style = Type.sans(12.sp, FontWeight.Medium, Palette.ink.copy(alpha = 0.85f)),
            modifier = Modifier.widthIn(max = width),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Generic item pill: optional colored dot, optional icon, label. */
@Composable
fun ItemPill(
    label: String,
    color: Color? = null,
    icon: Icon? = null,
    height: Dp = 26.dp,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    val tapArea = if (onClick != null) Modifier.tap(onClick = onClick) else Modifier
    Row(
        modifier = modifier
            .height(height)
            .clip(capsule)
            .background(Palette.chipFill)
            .border(1.dp, Palette.chipBorder, capsule)
            .then(tapArea)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // This is a 7dp filled circle, drawn only when a color is given.
        if (color != null) Box(Modifier.size(7.dp).background(color, CircleShape))
        if (icon != null) IconView(icon, size = 13.dp, tint = Palette.ink.copy(alpha = 0.75f))
        // Unlike EntityPill, this label has no width cap, so only the parent's constraints limit
        // it before the ellipsis.
        Text(label, style = Type.sans(12.sp, FontWeight.Medium, Palette.ink.copy(alpha = 0.85f)),
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
