package company.thetool.everything.ui.kit

import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Keeps the panel inside the app window, anchored to the trigger.
 * [PanelPlacement.Below] opens under the anchor and flips above it when it
 * doesn't fit below and there is more room above. [PanelPlacement.AboveCentered]
 * centres the panel horizontally above the anchor. [PanelPlacement.Cover] lays
 * the panel over the anchor, moved up when it would run past the bottom margin.
 * The resulting transform origin and the window height go to [onPlaced].
 */
internal class AnchorPositioner(
    private val placement: PanelPlacement,
    private val gapPx: Int,
    private val marginPx: Int,
    private val onPlaced: (TransformOrigin, windowHeight: Int) -> Unit,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val w = popupContentSize.width
        val h = popupContentSize.height
        val margin = marginPx
        val rightSide = anchorBounds.center.x > windowSize.width / 2

        val x: Int
        val y: Int
        when (placement) {
            PanelPlacement.Cover -> {
                x = (if (rightSide) anchorBounds.right - w else anchorBounds.left)
                    .coerceIn(margin, maxOf(margin, windowSize.width - w - margin))
                val ceiling = windowSize.height - margin * 2
                y = if (anchorBounds.top + h > ceiling) {
                    // Bottom meets the anchor bottom or the ceiling, whichever is higher, but
                    // stays three margins below the top. E.g. height 1000, margin 16, anchor
                    // 800–850, h 300: y = 550.
                    maxOf(margin * 3, minOf(anchorBounds.bottom, ceiling) - h)
                } else anchorBounds.top
            }
            PanelPlacement.Below -> {
                val belowRoom = windowSize.height - margin - (anchorBounds.bottom + gapPx)
                val aboveRoom = anchorBounds.top - gapPx - margin
                // Flips only if it doesn't fit below and above is strictly roomier; a tie stays
                // below.
                val openBelow = !(belowRoom < h && aboveRoom > belowRoom)
                x = (if (rightSide) anchorBounds.right + 4 - w else anchorBounds.left - 4)
                    .coerceIn(margin, maxOf(margin, windowSize.width - w - margin))
                y = if (openBelow) anchorBounds.bottom + gapPx
                    else maxOf(margin, anchorBounds.top - gapPx - h)
            }
            PanelPlacement.AboveCentered -> {
                x = (windowSize.width - w) / 2
                y = maxOf(margin * 3, anchorBounds.top - 10 - h)
            }
        }
        // Where the anchor centre falls within the panel, clamped to 0..1; e.g. x 100, w 200,
        // centre 150 gives 0.25. A zero size falls back to centre/top.
        val ox = if (w > 0) ((anchorBounds.center.x - x).toFloat() / w).coerceIn(0f, 1f) else 0.5f
        val oy = if (h > 0) ((anchorBounds.center.y - y).toFloat() / h).coerceIn(0f, 1f) else 0f
        onPlaced(TransformOrigin(ox, oy), windowSize.height)
        return IntOffset(x, y)
    }
}
