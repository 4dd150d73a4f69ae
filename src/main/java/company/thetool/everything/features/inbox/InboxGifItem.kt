/*
 * Renders one GIF search result as a tappable staggered-grid cell whose height follows the
 * preview's aspect ratio. Tapping passes that result to onPick, and the image loads through
 * GifLoader.
 */
package company.thetool.everything.features.inbox

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage
import coil3.request.ImageRequest

import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.tap

internal class InboxGifItem(
    private val items: List<GiphyResult>,
    private val onPick: (GiphyResult?) -> Unit,
    private val context: Context,
) {
    @Composable
    operator fun invoke(itemsInstance: LazyStaggeredGridItemScope, index: Int) {
        // index must be a valid position in items. The ratio is width over height, so 320x180
        // gives about 1.78. A zero height is floored to 1.0, so 200x0 gives 200 instead of
        // dividing by zero.
        val r = items[index]
        // Missing preview dimensions fall back to a square cell.
        val ratio = ((r.previewWidth ?: 200.0) / maxOf(r.previewHeight ?: 200.0, 1.0)).toFloat()
        // The box and the image share the same ratio, so the cell keeps its size before the image
        // arrives.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(ratio)
                .clip(ContinuousShape(10.dp))
                .background(Palette.oat)
                .tap { onPick.invoke(r) },
            contentAlignment = Alignment.TopStart
        ) {
            // Crop fills the cell when the loaded image's shape differs from the reported preview
            // size.
            AsyncImage(
                model = ImageRequest.Builder(context).data(r.preview).build(),
                contentDescription = r.title ?: "GIF",
                imageLoader = GifLoader.get(context),
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(ratio),
                contentScale = ContentScale.Crop
            )
        }
    }
}
