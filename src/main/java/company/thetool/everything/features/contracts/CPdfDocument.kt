package company.thetool.everything.features.contracts

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** One open PDF document, rendered one page at a time. */
class CPdfDocument(private val file: File) {
    private val fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    // A file the renderer can't open has its descriptor closed before the error goes on.
    private val renderer = runCatching { PdfRenderer(fd) }.onFailure { fd.close() }.getOrThrow()
    // PdfRenderer only allows one open page at a time; this serializes page renders.
    private val lock = Mutex()

    val pageCount: Int = renderer.pageCount

    /** Page sizes in points, captured once at load. A page that can't be opened closes the
     *  renderer, and with it the descriptor, before the error goes on. */
    val pageSizes: List<Pair<Int, Int>> = runCatching {
        (0 until pageCount).map { index ->
            renderer.openPage(index).use { page -> page.width to page.height }
        }
    }.onFailure { renderer.close() }.getOrThrow()

    fun renderHeight(index: Int): Float {
        val (w, h) = pageSizes.getOrNull(index) ?: return 931.68f
        // Height at a width of 720, e.g. 842 * 720 / 595 ≈ 1018.9. An unknown index or zero width
        // gets the fixed fallback.
        return if (w <= 0) 931.68f else h.toFloat() * 720f / w
    }

    suspend fun render(index: Int, widthPx: Int): Bitmap? = withContext(Dispatchers.IO) {
        lock.withLock {
            // Any failure, such as an out-of-range index, yields null instead of throwing.
            runCatching {
                renderer.openPage(index).use { page ->
                    val w = widthPx.coerceIn(1, 4096)
                    // Height keeps the page's aspect ratio: a 595x842 page at 1000 px wide gives
                    // 1415 px. Both sides are clamped to 1..4096.
                    val h = (page.height.toFloat() * w / page.width).toInt().coerceIn(1, 4096)
                    val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                    // New bitmaps start transparent, so pages without their own background would
                    // otherwise render unreadable.
                    bitmap.eraseColor(Color.WHITE)
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    bitmap
                }
            }.getOrNull()
        }
    }
}
