/*
 * Lays out a document's elements top to bottom on a single PDF page and returns the encoded bytes.
 * pdf drops hidden elements, sorts the rest by order, and optionally fills in variables through
 * TBVariables.resolve. It then measures each element with height and draws it at a running
 * vertical cursor. height and draw share the same wrapping, padding and gap rules, so measured and
 * drawn sizes agree. Shape children are stacked recursively inside their parent.
 */
package company.thetool.everything.features.contracts

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream

/**
 * Render-Engine. Zeichnet Elemente auf Android Canvas
 * und erzeugt das PDF via PdfDocument.
 */
object TBRenderer {
    private const val padX = 40.0
    private const val padY = 40.0

    /**
     * Builds a text paint where a weight of 700 or more selects bold, and an unparseable or
     * transparent color falls back to black. Opacity 0.5 gives alpha 127.
     */
    private fun paint(ts: TBTextStyle, opacity: Double): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = ts.fontSize.toFloat()
        typeface = Typeface.create("sans-serif", if (ts.fontWeight >= 700.0) Typeface.BOLD else Typeface.NORMAL)
        color = this@TBRenderer.color(ts.color) ?: Color.BLACK
        alpha = (opacity * 255).toInt().coerceIn(0, 255)
    }

    /**
     * Greedy word wrap where each newline starts a new paragraph and words are added while the
     * measured line fits maxWidth. A single word wider than maxWidth still gets its own line,
     * because a break needs a non-empty line. Empty paragraphs produce an empty line, so blank
     * lines keep their height.
     */
    private fun wrap(text: String, p: Paint, maxWidth: Double): List<String> {
        val out = mutableListOf<String>()
        for (paragraph in text.split("\n")) {
            var line = ""
            for (word in paragraph.split(" ")) {
                val test = if (line.isEmpty()) word else "$line $word"
                if (p.measureText(test) > maxWidth && line.isNotEmpty()) {
                    out.add(line); line = word
                } else line = test
            }
            out.add(line)
        }
        return out
    }

    /**
     * Text elements grow to fit their wrapped lines but never shrink below el.height. For example,
     * 3 lines at fontSize 12 and lineHeight 1.5 with padding 8 give 3*18+16 = 70.
     */
    fun height(el: TBElement, maxWidth: Double): Double {
        val txt = el.textContent
        val ts = el.textStyle
        if (el.isText && !txt.isNullOrEmpty() && ts != null) {
            val lines = wrap(txt, paint(ts, 1.0), maxWidth - el.style.padding * 2).size
            return maxOf(el.height, lines * ts.fontSize * ts.lineHeight + el.style.padding * 2)
        }
        val children = el.children
        if (el.type == "shape" && !children.isNullOrEmpty()) {
            val inner = maxWidth - el.style.padding * 2
            var total = 0.0
            // Each child adds its height plus a 4-unit gap, matching the cursor step draw uses for
            // children.
            for (c in children.sortedBy { it.order }) total += height(c, minOf(c.width, inner)) + 4
            return maxOf(el.height, total + el.style.padding * 2)
        }
        // Dividers always measure 2, whatever el.height says.
        if (el.type == "divider") return 2.0
        return el.height
    }

    /**
     * Accepts "rgb" or "rrggbb" with an optional leading "#". Three digits are doubled, so "#0af"
     * becomes "00aaff", and full alpha is ORed in. Other lengths, non-hex input and "transparent"
     * return null, which callers treat as nothing to paint.
     */
    private fun color(hex: String): Int? {
        if (hex == "transparent") return null
        val h = hex.removePrefix("#")
        val full = if (h.length == 3) h.map { "$it$it" }.joinToString("") else h
        if (full.length != 6) return null
        val v = full.toLongOrNull(16) ?: return null
        return (0xFF000000 or v).toInt()
    }

    /** Erzeugt das PDF als Byte-Array. `values` füllt Variablen ein (null = unverändert). */
    fun pdf(doc: TBDoc, values: Map<String, String>? = null): ByteArray {
        val pdfDoc = PdfDocument()
        // The page size is canvasWidth by canvasHeight truncated to ints, and this is the only
        // page started.
        val pageInfo = PdfDocument.PageInfo.Builder(doc.canvasWidth.toInt(), doc.canvasHeight.toInt(), 1).create()
        val page = pdfDoc.startPage(pageInfo)
        val canvas = page.canvas
        val usable = doc.canvasWidth - padX * 2
        var cursorY = padY
        for (el in doc.elements.filter { it.visible != false }.sortedBy { it.order }) {
            // When resolve returns null, the unresolved element is used.
            val resolved = if (values != null) TBVariables.resolve(el, values) ?: el else el
            val h = height(resolved, minOf(resolved.width, usable))
            // Each element is pinned to the left padding, with its width capped to the usable
            // width and the measured height passed on, so draw clips text against that height.
            draw(canvas, resolved.copy(x = padX, y = cursorY, width = minOf(resolved.width, usable), height = h), cursorY)
            // Top-level elements are separated by 8 units.
            cursorY += h + 8
        }
        pdfDoc.finishPage(page)
        val out = ByteArrayOutputStream()
        pdfDoc.writeTo(out)
        pdfDoc.close()
        return out.toByteArray()
    }

    /**
     * The vertical position comes from top rather than el.y. The box and all text and child
     * offsets are computed from it.
     */
    private fun draw(c: Canvas, el: TBElement, top: Double) {
        val rect = RectF(el.x.toFloat(), top.toFloat(), (el.x + el.width).toFloat(), (top + el.height).toFloat())
        val s = el.style
        val alphaInt = (s.opacity * 255).toInt().coerceIn(0, 255)
        // The background is filled only when its color parses, and the same opacity applies to
        // both fill and border.
        color(s.backgroundColor)?.let { col ->
            val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = col; alpha = alphaInt }
            c.drawRoundRect(rect, s.borderRadius.toFloat(), s.borderRadius.toFloat(), p)
        }
        if (s.borderWidth > 0) {
            color(s.borderColor)?.let { col ->
                val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = col; alpha = alphaInt; style = Paint.Style.STROKE; strokeWidth = s.borderWidth.toFloat()
                }
                c.drawRect(rect, p)
            }
        }
        val txt = el.textContent
        val ts = el.textStyle
        if (el.isText && !txt.isNullOrEmpty() && ts != null) {
            val p = paint(ts, s.opacity)
            for ((i, line) in wrap(txt, p, el.width - s.padding * 2).withIndex()) {
                // Line i starts at top + padding + i*fontSize*lineHeight. The baseline is then
                // moved down by the negative ascent so the glyphs sit below cy.
                val cy = s.padding + top + i * ts.fontSize * ts.lineHeight
                // Lines that would overflow the element's box are skipped
                if (cy + ts.fontSize > top + el.height) continue
                c.drawText(line, (el.x + s.padding).toFloat(), (cy - p.fontMetrics.ascent).toFloat(), p)
            }
        }
        val children = el.children
        if (el.type == "shape" && !children.isNullOrEmpty()) {
            val inner = el.width - s.padding * 2
            var cy = top + s.padding
            for (ch in children.sortedBy { it.order }) {
                val h = height(ch, minOf(ch.width, inner))
                // Children are placed at the parent's padded left edge and stacked at the shape's
                // own cursor, so their own x and y are replaced.
                draw(c, ch.copy(x = el.x + s.padding, width = minOf(ch.width, inner), height = h), cy)
                cy += h + 4
            }
        }
        if (el.type == "divider") {
            val p = Paint().apply { color = 0xFFE5E7EB.toInt(); strokeWidth = 1f }
            c.drawLine(el.x.toFloat(), (top + 1).toFloat(), (el.x + el.width).toFloat(), (top + 1).toFloat(), p)
        }
        if (el.type == "signature") {
            val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x806366F1.toInt(); style = Paint.Style.STROKE; strokeWidth = 1.5f }
            c.drawRect(rect, p)
            val lab = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x806366F1.toInt(); textSize = 10f }
            // The label is centered approximately with fixed offsets instead of the measured text
            // width.
            c.drawText("Signature", rect.centerX() - 25, rect.centerY() + 4, lab)
        }
    }
}
