/*
 * Two Compose layout helpers for settings detail screens. DetailHeader places a 40dp logo tile
 * beside a column holding a title and then caller content, and DashedBox wraps caller content in a
 * full-width column with a dashed, rounded outline. Both take their content as a ColumnScope
 * lambda, so the caller's children stack vertically under the helper's own layout.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.IconAsset
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

@Composable
fun DetailHeader(
    icon: IconAsset,
    title: String,
    active: Boolean,
    color: Color? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A null color is passed through unchanged as colorOverride.
        SettingsLogoTile(asset = icon, colorOverride = color, size = 40.dp, active = active)
        // weight(1f) gives this column all the width left after the tile and the 14dp gap, so long
        // titles and content wrap instead of pushing the row wider.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                style = Type.sans(14.sp, FontWeight.Medium, Palette.ink),
                modifier = Modifier.padding(top = 2.dp),
            )
            content()
        }
    }
}

@Composable
fun DashedBox(
    spacing: Dp = 8.dp,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Read during composition, because the drawBehind lambda is not a composable scope; the draw
    // step uses this captured value.
    val color = Palette.hairline
    // drawBehind comes before padding, so the outline spans the full bounds while the content sits
    // 11dp inside it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            // Dashed rounded outline drawn behind the content
            .drawBehind {
                // Dash lengths (4dp drawn, 3dp gap) are converted to pixels inside the draw scope,
                // where the screen density is known.
                drawRoundRect(
                    color = color,
                    style = Stroke(
                        width = 1.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx())),
                    ),
                    cornerRadius = CornerRadius(10.dp.toPx()),
                )
            }
            .padding(11.dp),
        verticalArrangement = Arrangement.spacedBy(spacing),
        horizontalAlignment = Alignment.Start,
    ) { content() }
}
