/*
 * Shows the pages of a CPdfDocument as a vertical, pinch-zoomable Compose list, with an optional
 * per-page overlay and tap layer. CPdfPages multiplies the available width by the animated zoom to
 * get one page width, and each list item passes that width to CPdfPageImage, which renders the
 * page bitmap in the background. Page geometry treats every page as 720 units wide, and
 * doc.renderHeight gives the height in the same units. So scale = pageWidth / 720 converts page
 * coordinates to dp for overlays (see cPlaced), and taps are converted back by the same ratio.
 */
package company.thetool.everything.features.contracts

import android.graphics.Bitmap
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.Chalk45
import company.thetool.everything.ui.kit.MonoMicro
import company.thetool.everything.ui.kit.Motion
import company.thetool.everything.ui.kit.SkeletonPulse
import kotlinx.coroutines.delay
import kotlin.math.max
import kotlin.math.min

/** Renders one PDF page to a bitmap at roughly the needed pixel width. */
@Composable
fun CPdfPageImage(doc: CPdfDocument, index: Int, width: Dp) {
    val density = LocalDensity.current
    // Keyed on doc and index, so a different page starts blank, while a width change keeps the old
    // bitmap on screen until the new render lands.
    var bitmap by remember(doc, index) { mutableStateOf<Bitmap?>(null) }
    // Widths are grouped in 40 dp steps: 300 dp and 310 dp both give 7 and share a render, while
    // 330 dp gives 8 and restarts the effect.
    val widthBucket = (width.value / 40).toInt() // re-render on meaningful size changes only
    LaunchedEffect(doc, index, widthBucket) {
        // Changing a key cancels this coroutine during the delay, so a zoom animation that crosses
        // several buckets renders only once the width settles.
        if (bitmap != null) delay(180) // wait briefly before re-rendering a page already shown
        val px = with(density) { width.toPx() }.toInt()
        // The pixel width is capped at 4096; a wider page shows this bitmap stretched by
        // FillBounds.
        val rendered = doc.render(index, min(4096, px))
        // A null render leaves the previous bitmap in place instead of blanking the page.
        if (rendered != null) bitmap = rendered
    }
    // For example, renderHeight 932 gives a ratio of about 1.29, so a 360 dp page is about 466 dp
    // tall.
    val ratio = doc.renderHeight(index) / 720f
    // The white box takes its final size before any bitmap exists, so the list layout does not
    // shift when the render arrives.
    Box(
        Modifier.width(width).height(width * ratio).background(Color.White),
        contentAlignment = Alignment.TopStart,
    ) {
        bitmap?.let {
            Image(
                it.asImageBitmap(), null, Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds, filterQuality = FilterQuality.High,
            )
        }
    }
}

/**
 * Zoomable, scrollable column of PDF pages. `onTap` gives page + page-space coordinates
 * (PDF points, origin top-left); `overlay` draws per-page annotations (a point scale is passed
 * so annotations can be laid out in page coordinates).
 */
@Composable
fun CPdfPages(
    doc: CPdfDocument,
    modifier: Modifier = Modifier,
    zoomable: Boolean = true,
    showsPageLabel: Boolean = true,
    state: LazyListState = rememberLazyListState(),
    contentPadding: PaddingValues = PaddingValues(12.dp),
    onTap: ((Int, Offset) -> Unit)? = null,
    overlay: @Composable BoxScope.(page: Int, scale: Float) -> Unit = PDFCanvasDefaults.noOverlay,
) {
    // zoom is the target factor, kept in 1 to 5; shown eases toward it and drives layout.
    var zoom by remember { mutableFloatStateOf(1f) }
    val shown by animateFloatAsState(targetValue = zoom, animationSpec = Motion.snappy(), label = "zoom")

    // Pinch zooms; a double tap toggles between fitted width and full zoom.
    val cPageZoomModifier = if (zoomable) Modifier.pointerInput(Unit) {
        awaitEachGesture {
            // Not requiring unconsumed events lets the gesture be seen even when child tap
            // handlers consume it.
            val down = awaitFirstDown(requireUnconsumed = false)
            var pinched = false
            var lastTap = down.position
            // The loop runs until every finger has lifted, so one gesture spans the whole press.
            do {
                val event = awaitPointerEvent()
                val pressed = event.changes.filter { it.pressed }
                if (pressed.size >= 2) {
                    pinched = true
                    val centroid = pressed.fold(Offset.Zero) { acc, c -> acc + c.position } /
                        pressed.size.toFloat()
                    // calculateZoom gives the change in finger spread for this event; for example
                    // 2 × 3 = 6, which is clamped to 5.
                    val factor = event.calculateZoom()
                    zoom = (zoom * factor).coerceIn(1f, 5f)
                    lastTap = centroid
                    // Consuming the pinch changes keeps the list from scrolling while zooming.
                    pressed.forEach { it.consume() }
                }
            } while (event.changes.any { it.pressed })
            if (!pinched) {
                // A single press counts as the first of a double tap only if a second press starts
                // within 180 ms.
                val second = withTimeoutOrNull(180) { awaitFirstDown(requireUnconsumed = false) }
                // The second press must land within 28 px of the first; after a pinch this would
                // be measured from the last centroid.
                if (second != null && (second.position - lastTap).getDistanceSquared() < 28f * 28f) {
                    // Any zoom above 1 returns to fitted width; fitted width jumps straight to 5.
                    zoom = if (zoom > 1f) 1f else 5f
                    // Waits for the second tap to lift, so its release does not start a new
                    // gesture round.
                    do { val ev = awaitPointerEvent() } while (ev.changes.any { it.pressed })
                }
            }
        }
    } else Modifier

    BoxWithConstraints(modifier.fillMaxSize().then(cPageZoomModifier)) {
        // The 24 dp subtracted equals the 12 dp default padding on each side. For example, a
        // maxWidth of 384 gives 360, or 720 dp at zoom 2.
        val pageWidth = Dp(max(1f, maxWidth.value - 24f) * shown)
        // At that 720 dp width, scale is 1.0, so one page unit draws as 1 dp.
        val scale = pageWidth.value / 720f
        val scrollState = rememberScrollState()
        // The 1.01 margin keeps horizontal scrolling off while the animated zoom is still settling
        // near 1.
        val canScroll = shown > 1.01f
        // Remembering the content lambda means the list content is rebuilt only when one of these
        // inputs changes.
        val content: LazyListScope.() -> Unit = remember(doc, pageWidth, onTap, scale, overlay, showsPageLabel) {
            {
                items(doc.pageCount) { index ->
                    Box(contentAlignment = Alignment.TopStart) {
                        if (showsPageLabel) {
                            // The label is shifted 18 dp left, past the page's left edge.
                            Text(
                                "PAGE ${index + 1}",
                                color = Chalk45,
                                style = MonoMicro.copy(fontWeight = FontWeight.SemiBold),
                                modifier = Modifier.offset(x = (-18).dp),
                            )
                        }
                        Box {
                            CPdfPageImage(doc = doc, index = index, width = pageWidth)
                            overlay(index, scale)
                            if (onTap != null) {
                                // The tap layer is sized to match the page image, so tap
                                // coordinates map one-to-one onto the page.
                                Box(
                                    Modifier.size(pageWidth, Dp((doc.renderHeight(index) / 720f * pageWidth.value))).pointerInput(onTap) {
                                    // Taps are converted back into page units; for example, a tap
                                    // at x = 270 px on a 540 px wide page gives 360.
                                    detectTapGestures { offset ->
                                        onTap(
                                            index,
                                            Offset(
                                                offset.x / size.width * 720f,
                                                offset.y / size.height * doc.renderHeight(index),
                                            ),
                                        )
                                    }
                                },
                                )
                            }
                        }
                    }
                }
                // This trailing 1 dp item is always present, so the list has an item even when the
                // document has zero pages.
                item { Box(Modifier.height(1.dp)) }
            }
        }
        // When the page is zoomed wider than the screen, horizontalScroll lets the whole column
        // pan sideways.
        LazyColumn(
            Modifier.fillMaxSize().then(
                if (canScroll) Modifier.horizontalScroll(scrollState) else Modifier,
            ),
            state = state,
            contentPadding = contentPadding,
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            content = content,
        )
    }
}

/** Place content at a point rect (PDF points, top-left origin) on a scaled page. */
fun Modifier.cPlaced(x: Double, y: Double, width: Double, height: Double, scale: Float): Modifier =
    this.offset((x * scale).dp, (y * scale).dp)
        .size(max(1.0, width * scale).dp, max(1.0, height * scale).dp)

/** Pulsing skeleton page for the loading state. */
@Composable
fun CPdfSkeleton() {
    // The pulse is given empty content, so only its default pulsing appearance shows.
    SkeletonPulse {}
}
