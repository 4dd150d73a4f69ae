/*
 * Turns text and bitmaps into PNG images encoded as data URLs, and decodes them back. loadFont
 * fetches the cursive font once, caches the file and stores the face in a shared field. Every
 * glyph paint reads that field, so typed signatures rendered before loadFont succeeds fall back to
 * serif italic. typedSignature and preview both lay out through drawSignature. fieldValue wraps
 * and shrinks text on its own paint, and every exported image passes through dataUrl.
 */
package company.thetool.everything.features.contracts

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.Base64
import company.thetool.everything.EverythingApp
import company.thetool.everything.api.Api
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.NumberFormat
import java.util.Locale

// Renders typed signatures, drawn signatures, field values and dates as PNG data URLs.
// Typed signatures use the downloaded GustatoryDelight cursive face when it is loaded.
object SignatureArt {
    /**
     * Opaque near-black ARGB used by signatures and field values, while autoDate uses its own
     * gray.
     */
    private const val INK = 0xFF111111.toInt()

    /**
     * Volatile so that the lock-free reads in loadFont, paintFor and isFontReady see a face stored
     * from another thread.
     */
    @Volatile private var face: Typeface? = null
    private val lock = Mutex()

    /**
     * The fast path skips the lock, and the re-check inside the lock lets only one coroutine
     * download; a failure stores null, so the next call retries.
     */
    suspend fun loadFont(): Typeface? {
        face?.let { return it }
        return lock.withLock {
            face ?: withContext(Dispatchers.IO) {
                runCatching {
                    // The font file is kept in the cache dir after the first download.
                    val cache = File(EverythingApp.context.cacheDir, "GustatoryDelight.ttf")
                    // A missing or empty file triggers a new download.
                    if (!cache.exists() || cache.length() == 0L) {
                        Api.http.newCall(
                            Request.Builder()
                                .url("https://assets.example/fonts/GustatoryDelight.ttf")
                                .build(),
                        ).execute().use { resp ->
                            if (!resp.isSuccessful) return@runCatching null
                            // A failed response or a missing body makes runCatching yield null,
                            // leaving face unset.
                            val bytes = resp.body?.bytes() ?: return@runCatching null
                            cache.writeBytes(bytes)
                        }
                    }
                    // If the file cannot be loaded as a font, the exception is caught by
                    // runCatching and null is returned.
                    Typeface.createFromFile(cache)
                }.getOrNull()
            }.also { face = it }
        }
    }

    /** Space or an ASCII letter resolves to the cursive face. */
    private fun isCursive(ch: Char) = ch == ' ' || (ch.code < 128 && ch.isLetter())

    /**
     * Builds a new Paint for each character; digits, punctuation and non-ASCII letters always use
     * sans-serif.
     */
    private fun paintFor(ch: Char, size: Float): Paint {
        return Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size
            color = INK
            typeface = when {
                isCursive(ch) -> face ?: Typeface.create(Typeface.SERIF, Typeface.ITALIC)
                else -> Typeface.create("sans-serif", Typeface.NORMAL)
            }
        }
    }

    /**
     * Sums each character's width with that character's own paint, because faces differ within one
     * line.
     */
    private fun measure(text: String, size: Float): Float {
        var total = 0.0
        for (ch in text) total += paintFor(ch, size).measureText(ch.toString()).toDouble()
        return total.toFloat()
    }

    /** Draw glyph by glyph so each character gets its own face. */
    private fun drawSignature(canvas: Canvas, text: String, w: Float, h: Float, initialSize: Float, maxWidth: Float) {
        var size = initialSize
        var width = measure(text, size)
        // Shrinks proportionally once, guarding against division by zero; width 1000 at size 80
        // with maxWidth 760 gives size 60.8, then remeasures for centering.
        if (width > maxWidth && width > 0) {
            size *= maxWidth / width
            width = measure(text, size)
        }
        // Uses the metrics of 'a' so the whole line shares one vertically centered baseline
        // whatever face each glyph has.
        val baseline = h / 2f - (paintFor('a', size).fontMetrics.let { (it.ascent + it.descent) / 2f })
        var x = w / 2f - width / 2f
        for (ch in text) {
            val p = paintFor(ch, size)
            canvas.drawText(ch.toString(), x, baseline, p)
            x += p.measureText(ch.toString())
        }
    }

    /** Typed signature rendered at 3x and trimmed to its ink. */
    fun typedSignature(text: String): String {
        val w = 800
        val h = 140
        // The 3x scale lets drawing use 800x140 logical units on a 2400x420 pixel bitmap.
        val bmp = Bitmap.createBitmap(w * 3, h * 3, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.scale(3f, 3f)
        // A maxWidth of 760 leaves 20 units on each side.
        drawSignature(canvas, text, w.toFloat(), h.toFloat(), 80f, w - 40f)
        // Blank text leaves no ink, so the full transparent bitmap is exported.
        val trimmed = trim(bmp) ?: bmp
        return dataUrl(trimmed)
    }

    /** Render the text scaled to fit a box of the given pixel size. */
    fun preview(text: String, widthPx: Int, heightPx: Int): Bitmap {
        // Each dimension is clamped to at least 1 pixel; heightPx 144 gives size min(96, 118.08) =
        // 96, and heightPx 36 gives min(48, 29.52) = 29.52.
        val bmp = Bitmap.createBitmap(maxOf(1, widthPx), maxOf(1, heightPx), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val size = minOf(maxOf(heightPx / 72f, 1f) * 48f, heightPx * 0.82f)
        drawSignature(canvas, text, widthPx.toFloat(), heightPx.toFloat(), size, widthPx - 16f)
        return bmp
    }

    /** Drawn signature: trim transparent margins and export a data-URL PNG. */
    fun drawn(bmp: Bitmap): String {
        // A fully transparent bitmap is exported uncropped.
        val trimmed = trim(bmp)
        return dataUrl(trimmed ?: bmp)
    }

    /** Centered, word-wrapped value shrunk until it fits the field. */
    fun fieldValue(text: String, width: Float, height: Float): String {
        val w = maxOf(1f, width)
        val h = maxOf(1f, height)
        val scale = 3
        val bmp = Bitmap.createBitmap((w * scale).toInt().coerceAtLeast(1), (h * scale).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.scale(scale.toFloat(), scale.toFloat())
        val pad = 4f
        val maxLineW = maxOf(1f, w - pad * 2)
        val maxH = maxOf(1f, h - pad * 2)
        // The size starts at half the height, capped at 13, so a height of 20 gives 10.
        var fontSize = minOf(h * 0.5f, 13f)
        var lines = wrapForFont(text, maxLineW, fontSize)
        // Steps down by 0.5 and rewraps each time, since a smaller font fits more words per line;
        // it stops at 5 even if the text still overflows.
        while (lines.size * fontSize * 1.2f > maxH && fontSize > 5f) {
            fontSize = maxOf(5f, fontSize - 0.5f)
            lines = wrapForFont(text, maxLineW, fontSize)
        }
        val paint = fieldValuePaint(fontSize)
        val lineH = fontSize * 1.2f
        // y is the center of the first line; with 2 lines, lineH 12 and h 30, the centers fall at
        // 9 and 21.
        var y = h / 2f - (lines.size * lineH) / 2f + lineH / 2f
        val fm = paint.fontMetrics
        for (line in lines) {
            // Subtracting half of ascent plus descent centers each line on y, and Align.CENTER
            // centers it on w/2.
            canvas.drawText(line, w / 2f, y - (fm.ascent + fm.descent) / 2f, paint)
            y += lineH
        }
        return dataUrl(bmp)
    }

    private fun fieldValuePaint(size: Float) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = size; color = INK; textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT
    }

    /**
     * Wraps greedily per newline-separated paragraph; a word wider than maxWidth still gets its
     * own line, and empty paragraphs become empty lines.
     */
    private fun wrapForFont(text: String, maxWidth: Float, size: Float): List<String> {
        val paint = fieldValuePaint(size)
        val lines = mutableListOf<String>()
        for (paragraph in text.split("\n")) {
            var current = ""
            for (word in paragraph.split(" ")) {
                val candidate = if (current.isEmpty()) word else "$current $word"
                if (paint.measureText(candidate) <= maxWidth || current.isEmpty()) {
                    current = candidate
                } else {
                    lines.add(current)
                    current = word
                }
            }
            // Each paragraph adds at least one line, so the list is never empty.
            lines.add(current)
        }
        return lines
    }

    /** Stamp the given text centered on a white, field-sized image. */
    fun autoDate(text: String, width: Float, height: Float): String {
        val w = maxOf(1f, width)
        val h = maxOf(1f, height)
        val scale = 2
        val bmp = Bitmap.createBitmap((w * scale).toInt().coerceAtLeast(1), (h * scale).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        // White fill, while the other renderers keep a transparent background.
        canvas.drawColor(Color.WHITE)
        canvas.scale(scale.toFloat(), scale.toFloat())
        // Limited by half the height, by 12, and by an estimated width of 0.55 per character; 10
        // characters in width 60 give about 10.9.
        val size = minOf(h * 0.5f, minOf(12f, w / (maxOf(1, text.length) * 0.55f)))
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size; color = 0xFF403F3D.toInt(); textAlign = Paint.Align.CENTER
        }
        val fm = paint.fontMetrics
        canvas.drawText(text, w / 2f, h / 2f - (fm.ascent + fm.descent) / 2f, paint)
        return dataUrl(bmp)
    }

    fun dataUrl(bmp: Bitmap): String {
        val out = ByteArrayOutputStream()
        // PNG ignores the quality value, and NO_WRAP keeps the base64 on one line.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
        return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    fun image(dataUrl: String): Bitmap? {
        // Takes everything after the first comma without checking the media type; no comma or bad
        // base64 returns null.
        val b64 = dataUrl.indexOf(',').takeIf { it >= 0 }?.let { dataUrl.substring(it + 1) } ?: return null
        val bytes = runCatching { Base64.decode(b64, Base64.DEFAULT) }.getOrNull() ?: return null
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    /** Trim fully-transparent margins so drawn signatures bound to their ink. */
    fun trim(bmp: Bitmap): Bitmap? {
        val w = bmp.width
        val h = bmp.height
        val px = IntArray(w * h)
        bmp.getPixels(px, 0, w, 0, 0, w, h)
        var minX = w
        var minY = h
        var maxX = -1
        var maxY = -1
        for (y in 0 until h) {
            for (x in 0 until w) {
                // The top byte is alpha, so any non-zero alpha counts as ink.
                if ((px[y * w + x] ushr 24) != 0) {
                    if (x < minX) minX = x
                    if (x > maxX) maxX = x
                    if (y < minY) minY = y
                    if (y > maxY) maxY = y
                }
            }
        }
        // With no ink found, maxX stays -1 below minX.
        if (maxX < minX || maxY < minY) return null
        // An 8 px margin clamped to the bounds; ink at x 3..50 in width 100 gives x0 0, x1 58,
        // width 59.
        val pad = 8
        val x0 = maxOf(0, minX - pad)
        val y0 = maxOf(0, minY - pad)
        val x1 = minOf(w - 1, maxX + pad)
        val y1 = minOf(h - 1, maxY + pad)
        return Bitmap.createBitmap(bmp, x0, y0, x1 - x0 + 1, y1 - y0 + 1)
    }

    fun formatNumber(value: String, format: String?): String {
        if (value.isEmpty()) return ""
        // Keeps only digits, dots and minus signs, so "$1,234.5" becomes "1234.5"; an unparseable
        // remainder such as "1.2.3" returns the input unchanged.
        val digits = value.replace(Regex("[^0-9.-]"), "")
        return when (format) {
            "currency" -> {
                val n = digits.toDoubleOrNull() ?: return value
                // US grouping with exactly two decimals: 1234.5 gives "$1,234.50".
                val f = NumberFormat.getNumberInstance(Locale.US)
                f.minimumFractionDigits = 2
                f.maximumFractionDigits = 2
                "$" + f.format(n)
            }
            "percentage" -> {
                val n = digits.toDoubleOrNull() ?: return value
                // Rounds to two decimals and drops a whole result's ".0": 12.3456 gives "12.35%"
                // and 12 gives "12%".
                val r = (Math.round(n * 100) / 100.0)
                (if (r == Math.rint(r)) r.toLong().toString() else r.toString()) + "%"
            }
            else -> value
        }
    }

    fun initials(name: String): String {
        // Takes the first character of each space-separated piece, skipping the empty pieces left
        // by repeated spaces.
        return name.split(" ").mapNotNull { it.firstOrNull()?.toString() }.joinToString("").uppercase()
    }

    /**
     * True only after loadFont has stored a face.
     */
    fun isFontReady() = face != null
}
