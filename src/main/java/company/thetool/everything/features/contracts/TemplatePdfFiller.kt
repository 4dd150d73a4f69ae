/*
 * Rebuilds a PDF page by page from a template document, drawing each page's rendered image and
 * then painting field values over it as ticks or wrapped text, and adds a priced quote table as
 * one extra page when quote lines are given. In fill, page size and field geometry drive
 * everything: each field rectangle is scaled by the page width, and the zone flag switches styling
 * between the field's own font, colour and alignment and a fixed plain style. quotePage writes
 * into the same PdfDocument before fill serialises and closes it.
 */
package company.thetool.everything.features.contracts

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import java.io.ByteArrayOutputStream

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Redraws a template's pages with the field values drawn in and appends a quote page when there are quote lines. */
object TemplatePdfFiller {
    /**
     * Runs on the IO dispatcher, so callers can await it from the main thread.
     */
    suspend fun fill(doc: CPdfDocument, fields: List<TField>, values: Map<String, String>,
                     quote: List<QuoteLine>, zone: Boolean): ByteArray = withContext(Dispatchers.IO) {
        val out = PdfDocument()
        // Each output page keeps the template page's size and its 1-based number; if render
        // returns null, the page holds only the field overlays.
        for (i in 0 until doc.pageCount) {
            val (w, h) = doc.pageSizes[i]
            val page = out.startPage(PdfDocument.PageInfo.Builder(w, h, i + 1).create())
            val canvas = page.canvas
            // The bitmap is rendered 2.5 times wider than the page and scaled back down into the
            // page rectangle with bitmap filtering.
            doc.render(i, (w * DPI_SCALE).toInt())?.let {
                canvas.drawBitmap(it, null, RectF(0f, 0f, w.toFloat(), h.toFloat()), Paint(Paint.FILTER_BITMAP_FLAG))
            }
            // Field coordinates are stored against a 720-unit page width
            val s = w / 720f
            // Field pages are 1-based, hence i + 1.
            for (f in fields.filter { it.page == i + 1 }) {
                // A missing value becomes empty, which leaves checkboxes unticked and skips text
                // fields.
                val text = values[f.id] ?: ""
                // For a 612-wide page s is 0.85, so a field at x = 100 starts at 85.
                val rect = RectF(
                    (f.x * s).toFloat(),
                    (f.y * s).toFloat(),
                    ((f.x + f.width) * s).toFloat(),
                    ((f.y + f.height) * s).toFloat(),
                )
                // Three-character shorthand such as "#abc" becomes "#aabbcc"; anything unparsable
                // falls back to black.
                val color = runCatching {
                    Color.parseColor(
                        if (f.color.length == 4) "#" + f.color.drop(1).map { "$it$it" }.joinToString("") else f.color,
                    )
                }.getOrDefault(Color.BLACK)
                // A checkbox is only ticked for the exact string "true", and continue keeps
                // checkboxes out of the text path in every case.
                if (f.type == "checkbox") {
                    if (text == "true") {
                        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                            this.color = if (zone) color else -0xD9D9DA
                            style = Paint.Style.STROKE
                            // Stroke width is 10% of the box width, with a floor of 1.
                            strokeWidth = max(1f, rect.width() * 0.1f)
                            strokeCap = Paint.Cap.ROUND
                        }
                        canvas.drawPath(
                            Path().apply {
                                moveTo(rect.left + rect.width() * 0.2f, rect.centerY())
                                lineTo(rect.left + rect.width() * 0.42f, rect.bottom - rect.height() * 0.22f)
                                lineTo(rect.right - rect.width() * 0.18f, rect.top + rect.height() * 0.22f)
                            },
                            p,
                        )
                    }
                    continue
                }
                if (text.isEmpty()) continue
                // Outside zone mode, runs of line breaks collapse into single spaces.
                val display = if (zone) f.display(text) else text.replace("[\\r\\n]+".toRegex(), " ")
                val pad = if (zone) 2 * s else 2f
                val p = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                    this.color = if (zone) color else -0xEEEEEF
                    typeface = if (zone) f.typeface() else Typeface.create("sans-serif", Typeface.NORMAL)
                    // Zone text uses the field size scaled by s, with a floor of 4; otherwise the
                    // size is 60% of the box height, capped at 12, so a 15-high box gets 9.
                    textSize = if (zone) max(4f, (f.fontSize * s).toFloat()) else min(12f, rect.height() * 0.6f)
                }
                // The wrap width is clamped to at least 1 so that a box narrower than its padding
                // still yields a valid layout.
                val layout = StaticLayout.Builder.obtain(
                    display,
                    0,
                    display.length,
                    p,
                    max(1, (rect.width() - pad * 2).toInt()),
                )
                    .setAlignment(
                        when (if (zone) f.align else "left") {
                            "center" -> Layout.Alignment.ALIGN_CENTER
                            "right" -> Layout.Alignment.ALIGN_OPPOSITE
                            else -> Layout.Alignment.ALIGN_NORMAL
                        },
                    )
                    .setLineSpacing(if (zone) p.textSize * 0.35f else 0f, 1f)
                    .build()
                val h2 = layout.height.toFloat()
                // save and restore bracket the clip and translate so that no field affects the
                // next one.
                canvas.save()
                // An expandable zone field whose text is too tall gets a filled background
                // stretched to the text height, and it is left unclipped so the text can spill
                // below; all other fields are clipped to their box.
                if (zone && f.expandable && h2 > rect.height() - pad * 2) {
                    canvas.drawRect(rect.left, rect.top, rect.right, rect.top + h2 + pad * 2, Paint().apply { this.color = -0xC0B0B })
                } else {
                    canvas.clipRect(rect)
                }
                // Zone text sits at the top after padding; plain text is centred vertically by
                // (box height - layout height) / 2.
                canvas.translate(rect.left + pad, rect.top + if (zone) pad.toFloat() else (rect.height() - h2) / 2)
                layout.draw(canvas)
                canvas.restore()
            }
            out.finishPage(page)
        }
        // The quote page is numbered after the last template page.
        if (quote.isNotEmpty()) quotePage(out, quote, doc.pageCount + 1)
        // writeTo must run before close, which releases the document.
        val bytes = ByteArrayOutputStream().also { out.writeTo(it) }
        out.close()
        bytes.toByteArray()
    }

    fun quotePage(out: PdfDocument, items: List<QuoteLine>, number: Int) {
        val w = 612
        val h = 792
        val page = out.startPage(PdfDocument.PageInfo.Builder(w, h, number).create())
        val canvas = page.canvas
        var y = 50f
        val left = 50f
        val right = w - left
        fun paint(size: Float, bold: Boolean, color: Int, align: Paint.Align = Paint.Align.LEFT) =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = size
                this.color = color
                textAlign = align
                typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
            }
        canvas.drawText("Quote", left, y + 22f, paint(22f, true, -0xD9D9DA))
        y += 40f
        // The column shares add up to the full usable width: 512 splits into 179.2, 92.16, 61.44,
        // 87.04 and 92.16.
        val cols = listOf(0.35f, 0.18f, 0.12f, 0.17f, 0.18f).map { it * (right - left) }
        fun cells(vals: List<String>, row: Float, size: Float, bold: Boolean, color: Int) {
            var x = left
            // The first column is left-aligned 8 in from its left edge and the rest are
            // right-aligned 8 in from their right edge; a baseline of row + 14 + size/3 roughly
            // centres the text in a 28-high row.
            vals.forEachIndexed { i, v ->
                canvas.drawText(v, if (i == 0) x + 8 else x + cols[i] - 8, row + 28f / 2 + size / 3, paint(size, bold, color, if (i == 0) Paint.Align.LEFT else Paint.Align.RIGHT))
                x += cols[i]
            }
        }
        canvas.drawRect(left, y, right, y + 28f, Paint().apply { color = -0xE0E0E1 })
        cells(listOf("Item", "Unit Price", "Qty", "Discount", "Total"), y, 8f, true, -1)
        y += 28f
        var subSum = 0.0
        var discount = 0.0
        items.forEachIndexed { i, l ->
            if (i % 2 == 1) canvas.drawRect(left, y, right, y + 28f, Paint().apply { color = -0x8080B })
            val discountText = when (l.discountType) {
                "percent" -> POTotals.qty(l.discountValue) + "%"
                "fixed" -> CMoney.format(l.discountValue, "USD")
                else -> "-"
            }
            subSum += l.subtotal
            // Each line's discount is subtotal minus total, so a subtotal of 100 with a total of
            // 90 adds 10.
            discount += l.subtotal - l.total
            cells(listOf(l.name, CMoney.format(l.price, "USD"), POTotals.qty(l.quantity), discountText, CMoney.format(l.total, "USD")), y, 9f, false, -0xD9D9DA)
            y += 28f
            canvas.drawRect(left, y - 0.5f, right, y, Paint().apply { color = -0x262627 })
        }
        y += 10f
        // The discount is shown negated, and Total equals the sum of the line totals.
        listOf("Subtotal" to subSum, "Discount" to -discount, "Total" to subSum - discount).forEach { (label, value) ->
            val bold = label == "Total"
            val size = if (bold) 11f else 9f
            // The y value is advanced before drawing because drawText positions text by its
            // baseline.
            y += size + 2f
            canvas.drawText("$label   ${CMoney.format(value, "USD")}", right - 8, y, paint(size, bold, -0xD9D9DA, Paint.Align.RIGHT))
            y += 6f
        }
        out.finishPage(page)
    }

    private const val DPI_SCALE = 2.5f
}
