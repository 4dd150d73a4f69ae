package company.thetool.everything.features.support

import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor

import java.io.File

// Renders an invoice's PDF bytes to one Bitmap per page using Android's built-in
// PdfRenderer. The bytes are written to a file in the cache directory because
// PdfRenderer only accepts a seekable ParcelFileDescriptor; both are closed as
// soon as every page is rasterised, so the returned Bitmaps are self-contained.
// Pages are drawn onto a white background at 2× their declared size.
fun renderInvoicePages(context: Context, invoice: CustomerInvoice, bytes: ByteArray): List<Bitmap> {
    // The file name comes from the invoice id, so rendering the same invoice again overwrites it.
    val file = File(context.cacheDir, "invoice-${invoice.id}.pdf")
    file.writeBytes(bytes)
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
        PdfRenderer(fd).use { renderer ->
            (0 until renderer.pageCount).map { i ->
                renderer.openPage(i).use { page ->
                    Bitmap.createBitmap(page.width * 2, page.height * 2, Bitmap.Config.ARGB_8888).apply {
                        // A new ARGB_8888 bitmap starts transparent; the white fill keeps pages
                        // without their own background readable.
                        eraseColor(android.graphics.Color.WHITE)
                        // A null clip and transform stretch the page over the whole bitmap, so a
                        // 612×792 page renders at 1224×1584.
                        page.render(this, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    }
                }
            }
        }
    }
}
