package company.thetool.everything.features.agent

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Adaptive
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Toast
import company.thetool.everything.ui.kit.Toasts
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

/**
 * Renders agent replies as markdown blocks: headings, paragraphs, lists, quotes,
 * code fences, tables and rules. While [streaming], an unfinished tail is trimmed
 * before parsing.
 */
@Composable
fun AgentMarkdown(text: String, streaming: Boolean = false, modifier: Modifier = Modifier) {
    // The parse is cached per text and streaming flag, so each new streamed chunk is parsed again.
    val blocks = remember(text, streaming) {
        // Trimming runs only while streaming. A finished reply is parsed as-is.
        val source = if (streaming) AgentMarkdownParser.trimOpenTail(text) else text
        AgentMarkdownParser.blocks(source, streaming)
    }
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        blocks.forEach { block ->
            MarkdownBlock(block)
        }
    }
}

@Composable
private fun MarkdownBlock(block: AgentMarkdownParser.Block) {
    when (block) {
        is AgentMarkdownParser.Block.Heading -> AgentInline(
            block.text,
            fontSize = when (block.level) { 1 -> 18f; 2 -> 17f; else -> 16f },
            weight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = if (block.level <= 2) 6.dp else 4.dp),
        )

        is AgentMarkdownParser.Block.Paragraph -> AgentInline(block.text)

        is AgentMarkdownParser.Block.ListBlock -> Column(
            Modifier.padding(start = 4.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            block.items.forEachIndexed { index, item ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Ordered lists number from start plus the item's index, so start 3 gives
                    // "3.", "4.", and so on. A null start renders a bullet.
                    val marker = block.start?.plus(index)?.let { "$it." } ?: "•"
                    Text(
                        marker,
                        style = Type.sans(size = 16.sp, color = Palette.ink.copy(alpha = if (block.start != null) 0.6f else 0.5f), lineHeight = 26.sp),
                        modifier = Modifier.defaultMinSize(minWidth = 12.dp),
                        textAlign = TextAlign.End,
                    )
                    AgentInline(item, modifier = Modifier.weight(1f))
                }
            }
        }

        is AgentMarkdownParser.Block.Quote -> Row(
            modifier = Modifier.height(IntrinsicSize.Min),
            verticalAlignment = Alignment.Top,
        ) {
            // Thin left rule in the adaptive border color.
            Box(Modifier.width(2.dp).fillMaxHeight().background(Adaptive.current(recordBorder)))
            Column(Modifier.padding(start = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                block.lines.forEach { line ->
                    AgentInline(
                        line,
                        color = Adaptive.current(recordMuted),
                    )
                }
            }
        }

        is AgentMarkdownParser.Block.Code -> AgentBlocks.type(block.lang)?.let { type ->
            AgentBlockView(type, block.source, streaming = !block.closed)
        } ?: AgentCodeBlock(block.source)

        is AgentMarkdownParser.Block.Table -> AgentTable(block.header, block.align, block.rows)

        AgentMarkdownParser.Block.Rule -> Box(
            Modifier
                .padding(vertical = 6.dp)
                .fillMaxWidth()
                .height(1.dp)
                .background(Adaptive.current(recordBorder)),
        )
    }
}

/**
 * Plain fenced code block — horizontally scrollable (lines never hard-wrap),
 * tap to copy.
 */
@Composable
internal fun AgentCodeBlock(source: String) {
    val ctx = LocalContext.current
    Box(
        Modifier
            .fillMaxWidth()
            .clip(ContinuousShape(10.dp))
            .background(Palette.ink.copy(alpha = 0.05f))
            .tap(
                haptic = false,
                pressScale = 1f,
                pressAlpha = 1f,
                onTap = { copyText(ctx, source) },
                onLongPress = {},
            )
            .horizontalScroll(rememberScrollState()),
    ) {
        Text(
            source,
            modifier = Modifier.padding(12.dp),
            style = Type.sans(size = 13.sp, color = Palette.ink, lineHeight = 19.sp)
                .copy(fontFamily = FontFamily.Monospace),
        )
    }
}

/** Copies [text] to the clipboard and shows [toast]. */
internal fun copyText(ctx: Context, text: String, toast: String = "Copied") {
    // If the clipboard service is not a ClipboardManager, nothing is copied and no toast is shown.
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
    cm.setPrimaryClip(ClipData.newPlainText("text", text))
    Toasts.show(Toast(toast))
}

/**
 * A table with a header row. The columns are laid out by [AgentTableMeasurePolicy]:
 * each column is measured at its intrinsic single-line width to find its floor, then
 * either shares the available width (wrapping the wider cells) or, once the floors
 * overflow it, sits at those natural widths and the table scrolls sideways via
 * [horizontalScroll].
 */
@Composable
internal fun AgentTable(header: List<String>, align: List<AgentMarkdownParser.Align>, rows: List<List<String>>) {
    /**
     * Effective cell alignment: the tag wins, but a column left at the default and
     * full of numbers reads right-aligned.
     */
    fun alignOf(align: List<AgentMarkdownParser.Align>, numeric: List<Boolean>, i: Int): Alignment {
        // Alignment defaults to Left when the tag list is shorter than the columns.
        val tag = align.getOrNull(i) ?: AgentMarkdownParser.Align.Left
        // The numeric right-alignment applies only to columns left at Left. Center or Right tags
        // are kept as given.
        val effective = if (tag == AgentMarkdownParser.Align.Left && numeric.getOrElse(i) { false }) {
            AgentMarkdownParser.Align.Right
        } else {
            tag
        }
        return when (effective) {
            AgentMarkdownParser.Align.Right -> Alignment.CenterEnd
            AgentMarkdownParser.Align.Center -> Alignment.Center
            else -> Alignment.CenterStart
        }
    }

    val border = Adaptive.current(recordBorder)
    val headFill = Palette.ink.copy(alpha = 0.035f)
    // Columns whose cells are numeric are right-aligned unless tagged otherwise.
    val numeric = remember(header, rows) { AgentMarkdownParser.numericColumns(header, rows) }
    BoxWithConstraints(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        // The viewport is read here, outside the scrolling Box, so it is the real visible width
        // rather than the unbounded width the scroll gives its content.
        val viewport = constraints.maxWidth
        val shape = ContinuousShape(10.dp)
        // Clipped, bordered card; `horizontalScroll` lets an overflowing table pan sideways.
        Box(
            Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(Adaptive.current(recordCard))
                .border(1.dp, border, shape)
                .horizontalScroll(rememberScrollState()),
        ) {
            // At least one column, so an empty header never leads to division by zero in the
            // measure policy.
            val columns = header.size.coerceAtLeast(1)
            // The policy is rebuilt when the viewport changes, so a new width redistributes the
            // column shares.
            val policy = remember(header, columns, viewport, numeric) {
                AgentTableMeasurePolicy(header, columns, viewport, numeric)
            }
            Layout(
                {
                    // Header cells, then row cells.
                    header.forEachIndexed { i, cell ->
                        Box(
                            Modifier
                                .background(headFill)
                                .padding(horizontal = 12.dp)
                                .defaultMinSize(minHeight = 40.dp),
                            contentAlignment = alignOf(align, numeric, i),
                        ) {
                            AgentInline(cell, fontSize = 14f, weight = FontWeight.Medium, lineGap = 3f)
                        }
                    }
                    // Row cells are emitted in the same row-major order as the header, which the
                    // measure policy's index arithmetic depends on.
                    rows.forEach { row ->
                        row.forEachIndexed { i, cell ->
                            Box(
                                Modifier
                                    .drawTopRule(border)
                                    .padding(horizontal = 12.dp, vertical = 8.dp),
                                contentAlignment = alignOf(align, numeric, i),
                            ) {
                                AgentInline(cell, fontSize = 14f, lineGap = 3f)
                            }
                        }
                    }
                },
                measurePolicy = policy,
            )
        }
    }
}

/**
 * `measurePolicy` for [AgentTable]: (1) measure each column's floor by sizing every
 * cell at intrinsic max width, so a single word never breaks; (2) if the floors fit,
 * share [viewport] (word-wrapping the wider cells); else lay at the natural widths
 * and scroll. Then place every cell in its column slot.
 */
private class AgentTableMeasurePolicy(
    private val header: List<String>,
    private val numCols: Int,
    private val viewport: Int,
    private val numeric: List<Boolean>,
) : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        // (1) Natural single-line column widths.
        val natural = IntArray(numCols) { c ->
            (0 until measurables.size / numCols).maxOf { r ->
                measurables[r * numCols + c].maxIntrinsicWidth(Constraints.Infinity)
            }
        }
        val total = natural.sum()
        // (2) Lay out: shared widths if they fit, otherwise natural widths.
        val widths = if (total <= viewport && viewport != Constraints.Infinity) {
            val avail = IntArray(numCols)
            var remaining = viewport
            for (c in 0 until numCols - 1) {
                // Each column except the last gets a share proportional to its natural width, with
                // integer division and a floor of 40 px. For example, with viewport 1000 and
                // natural widths [200, 300, 100] (total 600), the first two shares are 333 and
                // 500.
                val share = (natural[c] * viewport / total).coerceAtLeast(40)
                // Capping each share at what is left keeps the running sum of the earlier columns
                // within the viewport, even after the 40 px floor has inflated some shares.
                avail[c] = share.coerceAtMost(remaining)
                remaining -= avail[c]
            }
            // The last column absorbs the remainder (1000 - 333 - 500 = 167 in the example), but
            // never drops below its own natural width.
            avail[numCols - 1] = remaining.coerceAtLeast(natural[numCols - 1])
            avail
        } else natural

        // The index modulo numCols selects the cell's column. A cell is measured at exactly its
        // column width, so wider text wraps inside the slot and narrower content is aligned within it.
        val placeables = measurables.mapIndexed { i, m ->
            m.measure(Constraints(minWidth = widths[i % numCols], maxWidth = widths[i % numCols], minHeight = 0))
        }
        // Each row is as tall as its tallest cell.
        val rowHeights = IntArray(measurables.size / numCols) { r ->
            (0 until numCols).maxOf { c -> placeables[r * numCols + c].height }
        }
        val width = widths.sum()
        val height = rowHeights.sum()
        return layout(width, height) {
            var y = 0
            rowHeights.forEachIndexed { r, rowHeight ->
                var x = 0
                for (c in 0 until numCols) {
                    placeables[r * numCols + c].placeRelative(x, y)
                    // x advances by the column slot width, not the cell's measured width, so every
                    // row shares the same column edges.
                    x += widths[c]
                }
                y += rowHeight
            }
        }
    }
}

/** Hairline rule above a row. */
private fun Modifier.drawTopRule(color: Color): Modifier = this.drawBehind {
    // The rule is drawn along each cell's top edge, y = 0. Adjacent cells in a row line up into
    // one line across the row.
    drawLine(color, Offset(0f, 0f), Offset(size.width, 0f), strokeWidth = 1.dp.toPx())
}
