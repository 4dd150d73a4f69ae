package company.thetool.everything.ui.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A one-pixel full-width rule in the hairline colour, between rows. */
@Composable
fun Hairline(modifier: Modifier = Modifier) {
    val px = with(LocalDensity.current) { 1f.toDp() }
    Box(modifier.fillMaxWidth().height(px).background(Palette.hairline))
}

/** A section divider: a full-width hairline. */
@Composable
fun DividerLine() = Hairline()

/** A bare icon in ink at the standard size, e.g. a menu trigger. */
@Composable
fun Glyph(icon: Icon) = IconView(icon, 20.dp, color = Palette.ink)

/** A small secondary label that sits above content (a field's name, a list's title, a hint). */
@Composable
fun Eyebrow(text: String) {
    Text(text, style = Type.sans(12.sp, FontWeight.Medium, Palette.secondary))
}

/** A filled dot of [color], e.g. a status or stage marker. */
@Composable
fun StatusDot(color: Color, size: Dp = 8.dp) {
    Box(Modifier.size(size).background(color, CircleShape))
}

/**
 * A text block of fixed [w] × [h]. With no text it is a skeleton bar that holds the text's place
 * while it loads.
 */
@Composable
fun BlockText(text: String, w: Dp, h: Dp) {
    val fill = if (text.isEmpty()) Palette.skeleton else Color.Transparent
    Box(Modifier.size(w, h).background(fill, ContinuousShape(6.dp)), contentAlignment = Alignment.CenterStart) {
        if (text.isNotEmpty()) Text(text, maxLines = 1, style = Type.sans(13.sp, color = Palette.ink))
    }
}
