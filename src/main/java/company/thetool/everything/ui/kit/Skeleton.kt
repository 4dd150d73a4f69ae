package company.thetool.everything.ui.kit

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Pulses its [content]'s opacity while something loads. The content draws its own placeholder
 * shapes (the Skel* pieces below, or plain filled boxes); [label] is read out in their place.
 */
@Composable
fun SkeletonPulse(modifier: Modifier = Modifier, label: String? = "Loading", content: @Composable () -> Unit) {
    val pulse = rememberInfiniteTransition(label = "skeleton")
    val alpha by pulse.animateFloat(
        initialValue = 1f,
        targetValue = 0.45f,
        animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse),
        label = "skeleton-alpha",
    )
    Box(
        modifier
            .graphicsLayer { this.alpha = alpha }
            .then(if (label != null) Modifier.semantics { contentDescription = label } else Modifier),
    ) { content() }
}

/** A pulsing placeholder column: [rows] skeleton rows, then [content], spaced by [verticalArrangement]. */
@Composable
fun Skeleton(
    modifier: Modifier = Modifier,
    rows: Int = 3,
    verticalArrangement: Arrangement.Vertical = Arrangement.spacedBy(12.dp),
    content: @Composable ColumnScope.() -> Unit = {},
) {
    SkeletonPulse(modifier) {
        Column(Modifier.fillMaxWidth().padding(horizontal = Metrics.gutter), verticalArrangement = verticalArrangement) {
            repeat(rows) { SkelRow(index = it) }
            content()
        }
    }
}

@Composable
private fun SkelShape(width: Dp, height: Dp, shape: Shape, modifier: Modifier = Modifier) {
    Box(modifier.size(width, height).background(Palette.skeleton, shape))
}

/** A placeholder bar [width] × [height] with rounded ends. */
@Composable
fun SkelLine(width: Dp, height: Dp, modifier: Modifier = Modifier) =
    SkelShape(width, height, ContinuousShape(height / 2), modifier)

/**
 * A placeholder for one line of text set at [height] sp: a bar about the height of the glyphs,
 * padded to the line's height. The bar is [width] wide, or [fraction] of the space given.
 */
@Composable
fun SkelLine(
    width: Dp? = null,
    height: Float = 14f,
    fraction: Float? = null,
    modifier: Modifier = Modifier,
    w: Dp? = null,
    sp: Float? = null,
) {
    val size = sp ?: height
    val bar = (size * 0.72f).dp
    val pad = (size * 0.3f).dp
    val wide = width ?: w
    val sized = when {
        wide != null -> Modifier.width(wide)
        fraction != null -> Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f))
        else -> Modifier.fillMaxWidth()
    }
    Box(modifier.padding(vertical = pad).then(sized).height(bar).background(Palette.skeleton, ContinuousShape(bar / 2)))
}

/** A placeholder block [w] × [h] with softly rounded corners. */
@Composable
fun SkelBlock(w: Dp, h: Dp, modifier: Modifier = Modifier) = SkelShape(w, h, ContinuousShape(6.dp), modifier)

/** A round placeholder for an avatar. */
@Composable
fun SkelAvatar(size: Dp = 40.dp, modifier: Modifier = Modifier) = SkelShape(size, size, CircleShape, modifier)

/** A squircle placeholder for a company logo. */
@Composable
fun SkelLogo(size: Dp = 40.dp, modifier: Modifier = Modifier) = SkelShape(size, size, ContinuousShape(size * 0.28f), modifier)

/** A small rounded placeholder for an icon. */
@Composable
fun SkelIcon(size: Dp = 20.dp, modifier: Modifier = Modifier) = SkelShape(size, size, ContinuousShape(size * 0.3f), modifier)

/** A placeholder chip; [pill] rounds it fully. */
@Composable
fun SkelChip(width: Dp, height: Dp = 24.dp, pill: Boolean = false, modifier: Modifier = Modifier) =
    SkelShape(width, height, if (pill) capsule else ContinuousShape(8.dp), modifier)

/** The leading visual of a skeleton row, with its gap: exactly [SkelLead.inset] wide. */
@Composable
internal fun SkelLeadView(lead: SkelLead) {
    when (lead) {
        SkelLead.None -> Unit
        is SkelLead.Avatar -> SkelAvatar(lead.size)
        is SkelLead.Logo -> SkelLogo(lead.size)
        is SkelLead.IconLead -> SkelIcon(lead.size)
        is SkelLead.Tile -> SkelShape(lead.size, lead.size, ContinuousShape(10.dp))
        is SkelLead.Circle -> SkelShape(lead.size, lead.size, CircleShape)
        SkelLead.Check -> Box(Modifier.size(22.dp).border(1.5.dp, Palette.skeleton, ContinuousShape(6.dp)))
        SkelLead.Dot -> SkelShape(9.dp, 9.dp, CircleShape)
        is SkelLead.Thumbnail -> SkelShape(lead.width, lead.height, ContinuousShape(8.dp))
    }
    if (lead != SkelLead.None) Spacer(Modifier.width(12.dp))
}

/** The trailing widget a skeleton row reserves room for. */
@Composable
private fun SkelTrailView(trail: SkelTrail, seed: Int) {
    when (trail) {
        SkelTrail.None -> Unit
        SkelTrail.Date -> SkelLine(listOf(44, 36, 52)[Math.floorMod(seed, 3)].dp, 10.dp)
        SkelTrail.Chip -> SkelChip(listOf(56, 64, 48)[Math.floorMod(seed, 3)].dp, 22.dp, pill = true)
        SkelTrail.Chevron -> SkelIcon(10.dp)
        SkelTrail.Toggle -> SkelChip(40.dp, 24.dp, pill = true)
        SkelTrail.Value -> SkelLine(listOf(48, 40, 56)[Math.floorMod(seed, 3)].dp, 12.dp)
        SkelTrail.Button -> SkelChip(64.dp, 30.dp, pill = true)
    }
}

/**
 * One skeleton list row: [lead], a name line and [lines] − 1 shorter lines under it, and the
 * [trail]. [index] varies the widths so stacked rows don't look stamped; [seed] varies only the
 * lower lines and the trail.
 */
@Composable
fun SkelRow(
    lead: SkelLead = SkelLead.None,
    lines: Int = 2,
    index: Int = 0,
    trail: SkelTrail = SkelTrail.None,
    modifier: Modifier = Modifier,
    seed: Int = 0,
    lineSpacing: Dp = 6.dp,
) {
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        SkelLeadView(lead)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(lineSpacing)) {
            SkelLine(SkelWidths.name(index), 13.dp)
            for (l in 1 until lines.coerceAtLeast(1)) {
                SkelLine(height = 11f, fraction = SkelWidths.line(index + seed + l) * 0.8f)
            }
        }
        if (trail != SkelTrail.None) {
            Spacer(Modifier.width(12.dp))
            SkelTrailView(trail, index + seed)
        }
    }
}

/**
 * [count] skeleton rows, pulsing. Rows are [gap] apart, each padded by [horizontalPadding] and
 * [verticalPadding] and at least [rowHeight] tall; [dividers] rules them apart.
 *
 * Callers name several arguments differently; the trailing parameters take those names.
 */
@Composable
fun SkelRows(
    count: Int = 5,
    lead: SkelLead = SkelLead.None,
    lines: Int = 2,
    trail: SkelTrail = SkelTrail.None,
    modifier: Modifier = Modifier,
    gap: Dp = 0.dp,
    horizontalPadding: Dp = Metrics.gutter,
    verticalPadding: Dp = 12.dp,
    rowHeight: Dp = 0.dp,
    dividers: Boolean = false,
    linesSpacing: Dp = 6.dp,
    trailingWidths: Int = 0,
    rows: Int? = null,
    leadKind: SkelLead? = null,
    subLines: Int? = null,
    trailKind: SkelTrail? = null,
    hPad: Dp? = null,
    padding: Dp? = null,
    contentPadding: Dp? = null,
    topRatio: Int = 0,
    l2Seed: Int = 0,
) {
    val n = rows ?: count
    val pad = hPad ?: padding ?: contentPadding ?: horizontalPadding
    SkeletonPulse(modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(gap)) {
            for (i in 0 until n) {
                if (dividers && i > 0) Box(Modifier.fillMaxWidth().padding(start = pad).height(1.dp).background(Palette.hairline))
                SkelRow(
                    lead = leadKind ?: lead,
                    lines = subLines ?: lines,
                    index = i + topRatio,
                    trail = trailKind ?: trail,
                    modifier = Modifier.heightIn(min = rowHeight).padding(horizontal = pad, vertical = verticalPadding),
                    seed = l2Seed + trailingWidths,
                    lineSpacing = linesSpacing,
                )
            }
        }
    }
}

@Composable
private fun SkelCard(style: SkelCardStyle, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val shape = ContinuousShape(Metrics.rowRadius)
    val look = when (style) {
        SkelCardStyle.Card -> Modifier.background(Palette.card, shape)
        SkelCardStyle.Outline -> Modifier.border(1.dp, Palette.hairline, shape)
        SkelCardStyle.Filled -> Modifier.background(Palette.oat, shape)
    }
    Box(modifier.fillMaxWidth().then(look).padding(14.dp)) { content() }
}

/** [rows] skeleton cards in a column, each a lead and [titleLines] lines. */
@Composable
fun SkelCardList(
    rows: Int = 4,
    lead: SkelLead = SkelLead.None,
    titleLines: Int = 1,
    style: SkelCardStyle = SkelCardStyle.Card,
    modifier: Modifier = Modifier,
) {
    SkeletonPulse(modifier.padding(horizontal = Metrics.gutter)) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            for (i in 0 until rows) SkelCard(style) { SkelRow(lead, titleLines, i) }
        }
    }
}

/** Skeleton cards in groups, each group of [groupSizes] rows under a short heading bar. */
@Composable
fun SkelGroupedCards(
    groupSizes: List<Int>,
    lead: SkelLead = SkelLead.None,
    titleLines: Int = 2,
    style: SkelCardStyle = SkelCardStyle.Card,
    modifier: Modifier = Modifier,
) {
    SkeletonPulse(modifier.padding(horizontal = Metrics.gutter)) {
        Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
            var index = 0
            groupSizes.forEach { size ->
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    SkelLine(SkelWidths.name(index) * 0.6f, 12.dp)
                    repeat(size) { SkelCard(style) { SkelRow(lead, titleLines, index++) } }
                }
            }
        }
    }
}

/** [lines] lines of text at [size] sp, [spacing] apart, the last one short. */
@Composable
fun SkelParagraph(lines: Int = 3, size: Float = 14f, spacing: Dp = 6.dp, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(spacing)) {
        for (i in 0 until lines) {
            SkelLine(height = size, fraction = if (i == lines - 1) 0.55f else SkelWidths.line(i))
        }
    }
}

/** [rows] "label + value" property rows; labels are [labelWidth] wide. */
@Composable
fun SkelProperties(rows: Int = 4, labelWidth: Dp = 80.dp, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        for (i in 0 until rows) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.width(labelWidth)) { SkelLine(labelWidth * 0.7f, 11.dp) }
                Spacer(Modifier.width(12.dp))
                SkelLine(SkelWidths.name(i), 13.dp)
            }
        }
    }
}

/** The body of one section skeleton. */
@Composable
private fun SkelSectionBody(section: SkelSection, seed: Int) {
    when (section) {
        is SkelSection.Rows -> Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            for (i in 0 until 3) SkelRow(section.lead, 2, seed + i)
        }
        SkelSection.Chips -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (i in 0 until 4) SkelChip(listOf(64, 52, 76, 58)[i].dp, 26.dp, pill = true)
        }
        SkelSection.Properties -> SkelProperties()
        SkelSection.Fields -> Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            SkelShape(120.dp, 40.dp, ContinuousShape(12.dp))
            SkelShape(120.dp, 40.dp, ContinuousShape(12.dp))
        }
        SkelSection.Paragraph -> SkelParagraph()
        SkelSection.Bullets -> Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            for (i in 0 until 3) Row(verticalAlignment = Alignment.CenterVertically) {
                SkelShape(8.dp, 8.dp, CircleShape)
                Spacer(Modifier.width(10.dp))
                SkelLine(height = 13f, fraction = SkelWidths.line(seed + i))
            }
        }
    }
}

/**
 * A detail page while it loads: the [lead], a title at [titleSize] sp, [lines] lines under it,
 * then each of [sections] under its optional header bar.
 */
@Composable
fun SkelDetailPage(
    lead: SkelLead = SkelLead.Avatar(56.dp),
    titleSize: Float = 24f,
    lines: Int = 2,
    sections: List<Pair<String?, SkelSection>> = listOf(
        null to SkelSection.Properties,
        null to SkelSection.Rows(SkelLead.IconLead()),
    ),
    modifier: Modifier = Modifier,
) {
    SkeletonPulse(modifier.fillMaxWidth().padding(horizontal = Metrics.gutter, vertical = 16.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(28.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                SkelLeadView(lead)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    SkelLine(180.dp, titleSize)
                    for (i in 0 until lines) SkelLine(height = 13f, fraction = SkelWidths.line(i) * 0.7f)
                }
            }
            sections.forEachIndexed { i, (title, section) ->
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    if (title != null) SkelLine(SkelWidths.name(i) * 0.5f, 11.dp)
                    SkelSectionBody(section, i * 3)
                }
            }
        }
    }
}

/** [count] placeholder rows for a panel list; [feed] rows are taller, with a line under the title. */
@Composable
fun SkelPanelRows(count: Int = 4, feed: Boolean = false) {
    SkeletonPulse {
        Column {
            for (i in 0 until count) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = PanelStyle.rowInsetX, vertical = if (feed) 10.dp else PanelStyle.rowInsetY),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SkelIcon(if (feed) 28.dp else 16.dp)
                    Spacer(Modifier.width(12.dp))
                    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        SkelLine(SkelWidths.name(i), 12.dp)
                        if (feed) SkelLine(SkelWidths.name(i + 3) * 0.8f, 10.dp)
                    }
                }
            }
        }
    }
}
