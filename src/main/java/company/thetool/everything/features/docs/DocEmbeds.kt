/*
 * Renders parsed document HTML as read-only embeds: side-by-side columns and themed 16:9 slides,
 * both handing their blocks to DocStaticBlocks. Each view parses its HTML with DocReader.read
 * inside remember, so parsing repeats only when that HTML string changes. DocStaticBlocks picks a
 * font size, weight and marker for each block kind. When it is given the slide width, text sizes
 * and gaps scale with that width; otherwise fixed sizes are used.
 */
package company.thetool.everything.features.docs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.RemoteImage
import company.thetool.everything.ui.kit.Type

@Composable
fun DocColumnsView(columns: List<String>) {
    // Each HTML string becomes one column, and weight(1f) gives every column an equal share of the
    // row width. With null factor and color, the columns use fixed sizes and Palette.ink.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(20.dp),
        verticalAlignment = Alignment.Top,
    ) {
        for (html in columns) {
            // The remember call is keyed on this column's own html, so editing one column reparses
            // only that column.
            val blocks = remember(html) { DocReader.read(html).blocks }
            Column(Modifier.weight(1f)) {
                DocStaticBlocks(blocks, null, null)
            }
        }
    }
}

/**
 * Renders a 16:9 slide whose padding and text sizes scale with the slide width.
 */
@Composable
fun DocSlideView(html: String, theme: String, align: String) {
    val blocks = remember(html) { DocReader.read(html).blocks }
    // Unrecognised theme names fall through to white on dark grey in slideColors.
    val (bg, fg) = slideColors(theme)
    val shape = ContinuousShape(18.dp)
    // BoxWithConstraints exposes maxWidth, which drives both the padding and the font scaling. The
    // faint border is added only for the "paper" or empty theme, whose white background would
    // otherwise blend into the page.
    BoxWithConstraints(
        Modifier
            .padding(vertical = 12.dp)
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .shadow(8.dp, shape)
            .clip(shape)
            .background(bg)
            .then(
                if (theme == "paper" || theme.isEmpty())
                    Modifier.border(1.dp, Color.Black.copy(alpha = 0.07f), shape)
                else Modifier,
            ),
    ) {
        // Padding is a fraction of the slide width: a 400dp slide gets 32dp horizontal and 28dp
        // vertical padding.
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = maxWidth * 0.08f, vertical = maxWidth * 0.07f),
            verticalArrangement = if (align == "top") Arrangement.Top else Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            // Passing maxWidth as fontFactor makes text scale with the slide, so a 400dp slide
            // gives Heading1 400 × 0.056 = 22.4sp.
            DocStaticBlocks(blocks, fontFactor = this@BoxWithConstraints.maxWidth, color = fg)
        }
    }
}

/**
 * Returns a (background, foreground) pair for the theme name.
 */
private fun slideColors(theme: String): Pair<Color, Color> = when (theme) {
    "ink" -> Color(0xFF1E1E1C) to Color(0xFFF4F2EB)
    "rose" -> Color(0xFFF1D8D8) to Color(0xFF3D2626)
    "blue" -> Color(0xFFD8E4ED) to Color(0xFF20313D)
    "green" -> Color(0xFFDDEDE1) to Color(0xFF1F3328)
    "sand" -> Color(0xFFF0E6BD) to Color(0xFF3A3218)
    else -> Color.White to Color(0xFF454545)
}

/** Display-only block rendering for embeds (no editing surface). */
@Composable
fun DocStaticBlocks(blocks: List<DocBlock>, fontFactor: Dp?, color: Color?) {
    val fg = color ?: Palette.ink
    // With fontFactor (the slide width) sizes scale with it; otherwise fixed sizes are used.
    fun sz(reg: Float, factor: Float) = if (fontFactor == null) reg else fontFactor.value * factor
    // Running number for ordered list items; reset by any non-list block.
    var ordinal = 0
    blocks.forEachIndexed { index, block ->
        val topPad = if (index == 0) 0.dp else if (fontFactor != null) fontFactor * 0.012f else 8.dp
        // Size is a plain float that is later used as sp for text and as dp for markers. For
        // example, a paragraph on a 400dp slide gets 400 × 0.022 = 8.8.
        val size = when (block.kind) {
            DocBlockKind.Heading1 -> sz(24f, 0.056f)
            DocBlockKind.Heading2 -> sz(20f, 0.039f)
            DocBlockKind.Heading3 -> sz(17f, 0.029f)
            DocBlockKind.Code -> sz(13f, 0.018f)
            else -> sz(15f, 0.022f)
        }
        // Line height is always 1.3 × size. Body text on slides uses Medium weight so it stays
        // legible at small scaled sizes.
        var style = Type.sans(
            size.sp,
            if (block.kind == DocBlockKind.Heading1) FontWeight.Bold
            else if (block.kind == DocBlockKind.Heading2 || block.kind == DocBlockKind.Heading3) FontWeight.SemiBold
            else if (fontFactor != null) FontWeight.Medium else FontWeight.Normal,
            fg, (size * 1.3f).sp,
        )
        if (block.kind == DocBlockKind.Code) style = style.copy(fontFamily = FontFamily.Monospace)
        if (block.kind == DocBlockKind.Quote) style = style.copy(fontStyle = FontStyle.Italic)
        val list = block.list
        // Bullet and task items leave the count unchanged, so ordered numbering carries on across
        // them. Ordered, ordered, paragraph, ordered yields 1, 2, then 1.
        if (list?.kind == DocListKind.Ordered) ordinal++ else if (list == null) ordinal = 0
        Box(Modifier.padding(top = topPad)) {
            when (block.kind) {
                DocBlockKind.Divider -> Box(Modifier.fillMaxWidth().height(1.dp).background(fg.copy(alpha = 0.15f)))
                // A missing src attribute becomes an empty string. Height is clamped between 40dp
                // and 240dp.
                DocBlockKind.Image -> RemoteImage(
                    block.attrs["src"].orEmpty(),
                    Modifier.fillMaxWidth()
                        .heightIn(min = 40.dp, max = 240.dp).clip(ContinuousShape(10.dp)),
                    ContentScale.FillWidth,
                )
                DocBlockKind.PageLink -> Row(
                    Modifier,
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    DocIconView(block.attrs["icon"] as String?, 16.dp)
                    Text(block.pageTitle, maxLines = 2, style = style)
                }
                // Raw blocks show their "detail" attribute dimmed to 70% and cut to four lines.
                DocBlockKind.Raw -> Text(
                    block.attrs["detail"] as String? ?: "",
                    maxLines = 4,
                    style = style.copy(color = fg.copy(alpha = .7f)),
                )
                else -> Row(Modifier, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // The marker is indented 16dp per depth level and is at least 14dp wide. It is
                    // end-aligned so that markers sit flush against the text.
                    if (list != null) Box(Modifier.padding(start = (list.depth * 16).dp).widthIn(min = 14.dp), contentAlignment = Alignment.CenterEnd) {
                        when (list.kind) {
                            // The top offset of 0.55 × size lowers the dot toward the middle of
                            // the first line; at size 15 it is 8.25dp.
                            DocListKind.Bullet -> Box(Modifier.padding(top = (size * .55f).dp).size(5.dp).clip(CircleShape).background(fg.copy(alpha = .75f)))
                            DocListKind.Ordered -> Text("$ordinal.", style = style.copy(color = fg.copy(alpha = .75f)))
                            DocListKind.Task -> DocStageMarker(list.status, (size * 1.1f).dp)
                        }
                    }
                    // The quote bar's height equals one line height (size × 1.3), so it marks only
                    // the first line.
                    if (block.kind == DocBlockKind.Quote) Box(Modifier.width(3.dp).height((size * 1.3f).dp).background(fg.copy(alpha = 0.22f)))
                    Text(block.text.plain, style = style)
                }
            }
        }
    }
}
