/*
 * Small Compose building blocks for automation screens: a routine tile, a placeholder painting
 * frame and a fixed vertical gap. The tile chooses its content from the glyph and image arguments
 * and maps a glyph name to a kit icon when neither an emoji nor an image applies. The painting
 * placeholder derives its tint from the seed text alone, so equal seeds always give the same
 * shade.
 */
package company.thetool.everything.features.automation

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.RemoteImage
import company.thetool.everything.ui.kit.Type

/** Square tile for a routine: an emoji, a remote image, or a named icon on a tinted background.
 *  [colorHex] is "#RRGGBB"; anything else falls back to a light default tint. */
@Composable
fun RoutineGlyph(glyph: String?, colorHex: String?, size: Dp = 32.dp, imageUrl: String? = null, icon: Icon = Icon.navRoutines) {
    val shape = ContinuousShape(size * 0.30f)
    // The text after "#" is parsed as base-16, so "#3366CC" gives 0x3366CC; a null value, a
    // missing "#" or non-hex digits give the default tint.
    val rgb = colorHex?.let { if (it.startsWith("#")) it.drop(1).toLongOrNull(16) else null } ?: 0xFFDBE8F0
    // OR-ing in 0xFF000000 forces the alpha byte to opaque, so 0x3366CC becomes 0xFF3366CC; an
    // eight-digit value also ends up fully opaque.
    val bg = Color((rgb or 0xFF000000L))
    // Branch order sets priority: an "emoji:" glyph wins over an image URL, and the image wins
    // over the icon.
    when {
        glyph != null && glyph.startsWith("emoji:") -> Box(
            Modifier.size(size).background(bg, shape),
            contentAlignment = Alignment.Center,
        ) {
            // The emoji is sized at 55% of the tile, so a 32dp tile gives 17.6sp.
            Text(glyph.removePrefix("emoji:"), style = Type.sans((size.value * 0.55f).sp))
        }
        // An empty URL counts as absent. Clipping comes before the background so that the image is
        // also cut to the rounded shape.
        !imageUrl.isNullOrEmpty() -> Box(
            Modifier.size(size).clip(shape).background(bg),
            contentAlignment = Alignment.TopStart,
        ) {
            RemoteImage(imageUrl, Modifier.fillMaxSize())
        }
        else -> Box(
            Modifier.size(size).background(bg, shape),
            contentAlignment = Alignment.Center,
        ) {
            // The glyph string is reused here as an icon name, and the icon is drawn at half the
            // tile size, for example 16dp.
            IconView(routineGlyphIcon(glyph, icon), size * 0.5f, tint = Color(0xFF4A7096))
        }
    }
}

/**
 * Several names share one icon, for example "rocket", "zap", "bot" and "brain" all map to
 * sparkles. A null or unknown name returns the fallback.
 */
fun routineGlyphIcon(icon: String?, fallback: Icon): Icon = when (icon) {
    "building" -> Icon.building; "filter" -> Icon.filter; "rocket" -> Icon.sparkles; "search" -> Icon.search
    "target" -> Icon.target; "calendar" -> Icon.calendar; "book" -> Icon.file; "list" -> Icon.list
    "mail" -> Icon.mail; "chart" -> Icon.barChart; "globe" -> Icon.globe; "users" -> Icon.peopleGroup
    "zap", "bot" -> Icon.sparkles; "message" -> Icon.message; "trending" -> Icon.trendingUp
    "lightbulb" -> Icon.lightbulb; "telescope" -> Icon.search; "document" -> Icon.file
    "compass" -> Icon.globe; "brain" -> Icon.sparkles; "database" -> Icon.list; "sparkles" -> Icon.sparkles
    else -> fallback
}

/** Framed placeholder for a painting: a title bar with three dots above a tinted field whose shade follows [seed]. */
@Composable
fun PaintingWell(seed: String, modifier: Modifier = Modifier) {
    val shape = ContinuousShape(6.dp)
    Column(
        modifier.fillMaxWidth().clip(shape).background(Palette.ground).border(0.5.dp, Palette.hairline, shape),
    ) {
        Row(Modifier.fillMaxWidth().height(20.dp).padding(horizontal = 8.dp), Arrangement.spacedBy(4.dp), Alignment.CenterVertically) {
            repeat(3) { Box(Modifier.size(6.dp).background(Palette.ink.copy(alpha = 0.15f), CircleShape)) }
        }
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(Palette.hairline.copy(alpha = 0.7f)))
        // Masking the hash with 0xFF gives 0–255 even when the hash is negative, so alpha ranges
        // from 0.15 to 0.25. A low byte of 128 gives about 0.20.
        BoxWithConstraints(Modifier.fillMaxWidth().aspectRatio(1.6f).background(Palette.oat.copy(alpha = 0.15f + 0.1f * (seed.hashCode() and 0xFF) / 255f))) {
        }
    }
}

@Composable
fun Spacer4() = Spacer(Modifier.height(4.dp))
