// Android's PDF renderer (a platform renderer over the native pdfium library, which can't load on the JVM; not rebuilt):
// a plain stand-in for the launcher's and the tests' Robolectric (robolectric.properties names it). It reads a document's
// page count and page size (its MediaBox, in points) from the file and renders each page as a blank page.
package company.thetool.everything.launcher

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.FileInputStream
import java.io.IOException
import kotlin.math.roundToInt

@Implements(PdfRenderer::class)
class PdfRendererStandIn {
    @field:RealObject
    private lateinit var real: PdfRenderer
    private var sizes: List<Pair<Int, Int>> = emptyList()

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        val text = FileInputStream(input.fileDescriptor).readBytes().toString(Charsets.ISO_8859_1)
        if (!text.startsWith("%PDF")) throw IOException("file not in PDF format or corrupted")
        val n = "([-\\d.]+)"
        val box = Regex("/MediaBox\\s*\\[\\s*$n\\s+$n\\s+$n\\s+$n").find(text)?.groupValues?.drop(1)?.map { it.toFloat() }
        val size = box?.let { (it[2] - it[0]).roundToInt() to (it[3] - it[1]).roundToInt() } ?: (612 to 792)
        sizes = List(Regex("/Type\\s*/Page(?![A-Za-z])").findAll(text).count()) { size }
    }

    @Implementation
    fun getPageCount(): Int = sizes.size

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page {
        require(index in sizes.indices) { "Invalid page index" }
        val page = ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java, ClassParameter.from(PdfRenderer::class.java, real), ClassParameter.from(Int::class.javaPrimitiveType, index),
        )
        Shadow.extract<PdfPageStandIn>(page).size = sizes[index]
        return page
    }

    @Implementation
    fun close() {}
}

@Implements(PdfRenderer.Page::class)
class PdfPageStandIn {
    var size = 0 to 0
    private var index = 0

    @Implementation
    fun __constructor__(renderer: PdfRenderer, index: Int) {
        this.index = index
    }

    @Implementation
    fun getIndex(): Int = index

    @Implementation
    fun getWidth(): Int = size.first

    @Implementation
    fun getHeight(): Int = size.second

    @Implementation
    fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {}

    @Implementation
    fun close() {}
}
