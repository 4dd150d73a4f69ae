// Android's PDF writer (a platform renderer over the native PDF backend, which Robolectric doesn't carry; not rebuilt):
// a plain stand-in for the launcher's and the tests' Robolectric (robolectric.properties names it). Each page's Canvas is
// a plain one of the page's size; the written file is a minimal PDF holding those pages (each its MediaBox, in points,
// with no content), which PdfRendererStandIn reads back.
package company.thetool.everything.launcher

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import company.thetool.everything.standins.pdfFile
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.OutputStream

@Implements(PdfDocument::class)
class PdfDocumentStandIn {
    private val sizes = mutableListOf<Pair<Int, Int>>()

    @Implementation
    fun __constructor__() {}

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page = ReflectionHelpers.callConstructor(
        PdfDocument.Page::class.java,
        ClassParameter.from(Canvas::class.java, Canvas(Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888))),
        ClassParameter.from(PdfDocument.PageInfo::class.java, info),
    )

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        sizes += page.info.pageWidth to page.info.pageHeight
    }

    @Implementation
    fun writeTo(out: OutputStream) {
        val objects = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [${sizes.indices.joinToString(" ") { "${it + 3} 0 R" }}] /Count ${sizes.size} >>",
        ) + sizes.map { (w, h) -> "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] >>" }
        out.write(pdfFile(objects))
    }

    @Implementation
    fun close() {}
}
