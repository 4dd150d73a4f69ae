package company.thetool.everything.ui.kit

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Render an [Icon]. Provided glyphs keep their own colours (`multicolor`); mono ones are tinted
 *  with [Palette.Ink] unless an explicit [color] is passed. */
@Composable
fun IconView(icon: Icon, size: Dp = 20.dp, modifier: Modifier = Modifier, color: Color = Color.Unspecified, tint: Color = Color.Unspecified) {
    // Passes the icon's own multicolor flag, so for a multicolor icon any caller-supplied color
    // has no effect.
    IconView(icon.asset, size, modifier, color, icon.isMulticolor, tint)
}

/** The form some screens call with a [contentDescription] (null for a decorative icon) and a [color]. */
@Composable
fun IconView(icon: Icon, size: Dp, contentDescription: String?, color: Color, modifier: Modifier = Modifier) =
    IconView(
        icon, size,
        if (contentDescription == null) modifier else modifier.semantics { this.contentDescription = contentDescription },
        color,
    )

@Composable
fun IconView(
    asset: IconAsset, size: Dp = 20.dp, modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    multicolor: Boolean = asset.multicolor,
    tint: Color = Color.Unspecified,
    sized: Boolean = true,
) {
    // Color.Unspecified means no colour was given (as color or tint), so Palette.Ink is used. The
    // tint is ignored for multicolor assets, which get no filter.
    val given = if (color == Color.Unspecified) tint else color
    val tint = if (given == Color.Unspecified) Palette.Ink else given
    Image(
        painter = painterResource(asset.res()),
        contentDescription = null,
        modifier = if (sized) modifier.size(size) else modifier,
        contentScale = ContentScale.Fit,
        colorFilter = if (multicolor) null else ColorFilter.tint(tint),
    )
}
