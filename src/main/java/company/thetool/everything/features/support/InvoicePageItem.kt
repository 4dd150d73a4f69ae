/*
 * Draws one page from a list of page bitmaps as an image inside a lazy list item, padded by the
 * gutter on both sides and scaled to fit without cropping.
 */
package company.thetool.everything.features.support

import android.graphics.Bitmap

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import company.thetool.everything.ui.kit.Metrics

private class InvoicePageItem(private val pages: List<Bitmap>) {

    // One rendered page, full width and kept at the page's own aspect ratio.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within pages, since List access throws when it does not.
        val page = pages[index]
        // The first page gets the content description "Page 1"; a 1224×1584 bitmap gives a ratio
        // of about 0.773, so at 360dp width the image is about 466dp tall.
        Image(
            bitmap = page.asImageBitmap(),
            contentDescription = "Page ${index + 1}",
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Metrics.gutter, vertical = 0.dp)
                .aspectRatio(page.width.toFloat() / page.height),
            contentScale = ContentScale.Fit,
        )
    }
}
