/*
 * Draws one page card for a lazy list. The card height comes from the page's render height
 * relative to the fixed render width. A Box stacks the page image, an optional tap layer, the
 * caller's overlay and an optional label in that order, so later layers sit on top. The incoming
 * index `i` is zero-based, but the tap callback, overlay and label all receive the one-based page
 * number `i + 1`.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule

/**
 * One page of the document: page art scaled to [width], card chrome, the
 * [overlay], a tap gesture (when [onTap] is set) and the "Page N of M" pill.
 */
internal class PdfPageItem(
    private val width: Dp,
    private val doc: CPdfDocument,
    private val onTap: ((pageIndex: Int, point: Offset) -> Unit)?,
    private val scale: Float,
    private val overlay: @Composable BoxScope.(page: Int, scale: Float) -> Unit,
    private val showsPageLabel: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // For example, a render height of 932 gives an aspect of 932 / 720 ≈ 1.294, so a 360.dp
        // width yields a card about 466.dp tall.
        val aspect = doc.renderHeight(i) / PDFSpace.renderWidth
        val height = width * aspect
        Box(
            Modifier
                .width(width).height(height)
                .shadow(8.dp, ContinuousShape(4.dp),
                    ambientColor = Color.Black.copy(alpha = 0.06f), spotColor = Color.Black.copy(alpha = 0.06f))
                .clip(ContinuousShape(4.dp))
                .border(1.dp, Palette.hairline, ContinuousShape(4.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            CPdfPageImage(doc = doc, index = i, width = width)
            // The tap layer is only added when there is a callback, so pages without one don't
            // take part in tap handling.
            if (onTap != null) {
                // Keying on `scale` restarts the gesture coroutine when the scale changes, so the
                // conversion below never uses a stale value.
                Box(Modifier.fillMaxSize().pointerInput(scale) {
                    // For example, a tap at x = 300 px with density 2.5 and scale 1.5 becomes 300
                    // / 2.5 / 1.5 = 80 page units.
                    detectTapGestures { offset ->
                        // px → unscaled page points.
                        val point = Offset(
                            offset.x / density / scale,
                            offset.y / density / scale,
                        )
                        onTap(i + 1, point)
                    }
                })
            }
            // The overlay is composed after the tap layer, so it draws above the tap layer and is
            // hit-tested before it.
            overlay(i + 1, scale)
            if (showsPageLabel) {
                // The label is composed last, so it stays visible above the page art and the
                // overlay.
                Text(
                    "Page ${i + 1} of ${doc.pageCount}",
                    modifier = Modifier.align(Alignment.BottomEnd).padding(8.dp)
                        .background(Color.Black.copy(alpha = 0.6f), capsule)
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                    style = Type.sans(11.sp, FontWeight.Medium, Color.White),
                )
            }
        }
    }
}
