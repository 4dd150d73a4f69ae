/*
 * Loads one screenshot record by id and shows it as a scrollable detail page, with a fullscreen
 * pinch-to-zoom viewer. ScreenshotScreen fetches the JSON again whenever the id changes and keeps
 * it in state. Until the request ends it shows a skeleton. Then it shows either a not-available
 * message or the title, date, size, image, source link and description. Tapping the image sets the
 * zoomed flag, which mounts ScreenshotViewer. That passes the image URL to ZoomedImage, a dialog
 * that keeps its own scale and offset state and calls close when dismissed.
 */
package company.thetool.everything.features.media

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import company.thetool.everything.api.Api
import company.thetool.everything.data.double_
import company.thetool.everything.data.obj
import company.thetool.everything.data.str
import company.thetool.everything.features.meetings.MtgDate
import company.thetool.everything.features.meetings.copyText
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.GlassIconButton
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.PageBarAction
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.RemoteImage
import company.thetool.everything.ui.kit.SkeletonPulse
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.semanticsLabel
import company.thetool.everything.ui.kit.tap
import kotlinx.serialization.json.JsonObject

@Composable
fun ScreenshotScreen(id: String) {
    val uriHandler = LocalUriHandler.current
    val shot = remember { mutableStateOf<JsonObject?>(null) }
    // loaded tells still-loading apart from a failed load, because shot is null in both cases.
    val loaded = remember { mutableStateOf(false) }
    val zoomed = remember { mutableStateOf(false) }
    // The open and close lambdas are remembered so the tap modifier and the viewer get the same
    // instances on every recomposition.
    val onZoom = remember { { zoomed.value = true } }
    val onCloseZoom = remember { { zoomed.value = false } }
    LaunchedEffect(id) {
        // runCatching turns any exception from the request or from obj into null, so a failed load
        // shows the not-available message instead of crashing. loaded is set after the attempt
        // either way.
        shot.value = runCatching { obj(Api.getJson("/api/screenshots/$id"), "screenshot") }.getOrNull()
        loaded.value = true
    }
    // The URL is read from the current shot on every recomposition, so it changes from absent to
    // present once the load finishes.
    val url = str(shot.value, "image_url")
    // The action list is keyed on url, so the copy action appears only after a URL exists and is
    // rebuilt if the URL changes.
    val actions = remember(url) {
        if (url != null) listOf(
            PageBarAction("Copy image link", Icon.copy) { copyText(url, "Link copied") }
        ) else emptyList()
    }

    // padding(pad) comes after verticalScroll, so the page insets scroll with the content. The
    // extra 120dp at the bottom leaves space below the last item.
    Page(title = "Screenshot", actions = actions) { pad ->
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(pad)
                .padding(horizontal = Metrics.gutter).padding(top = 8.dp, bottom = 120.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            val s = shot.value
            // There are three states: not yet loaded shows a skeleton, loaded with no object shows
            // a message, and otherwise the details are shown.
            if (!loaded.value) {
                SkeletonPulse {
                    Box(Modifier.fillMaxWidth().height(220.dp).clip(ContinuousShape(14.dp)).background(Palette.field))
                }
            } else if (s == null) {
                Text("This screenshot was deleted or you don't have access to it.",
                    style = Type.sans(14.sp, color = Palette.ink.copy(0.55f)),
                    textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(vertical = 60.dp))
            } else {
                // The heading falls back from title to captured_title, then to the fixed word.
                Text(str(s, "title") ?: str(s, "captured_title") ?: "Screenshot",
                    style = Type.sans(22.sp, FontWeight.Bold, Palette.ink))

                // meta: created date + dimensions
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The date line is shown only when MtgDate.parse returns a value, so a missing
                    // or unparseable created_at leaves only the dimensions.
                    val createdAt = MtgDate.parse(str(s, "created_at"))
                    if (createdAt != null) {
                        Text(MtgDate.format(createdAt, "MMM d, yyyy, h:mm a"),
                            style = Type.sans(12.sp, color = Palette.ink.copy(0.5f)))
                    }
                    // Both sizes must be present. They are cut to integers, so width 1170.0 and
                    // height 2532.0 show as "1170 × 2532".
                    val w = double_(s, "width"); val h = double_(s, "height")
                    if (w != null && h != null) {
                        Text("${w.toInt()} × ${h.toInt()}", style = Type.sans(12.sp, color = Palette.ink.copy(0.5f)))
                    }
                }

                // The shot itself — tap to view fullscreen, pinch/pan to zoom.
                if (url != null) {
                    // This Box is the tap target that opens the viewer. Its 120dp minimum height
                    // keeps the card visible while the remote image has not yet drawn.
                    Box(
                        Modifier.fillMaxWidth().heightIn(min = 120.dp)
                            .clip(ContinuousShape(14.dp))
                            .border(1.dp, Palette.hairline, ContinuousShape(14.dp))
                            .tap(onClick = onZoom)
                            .semanticsLabel("View full screen"),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // FillWidth scales the image to the card's width and lets the height
                        // follow the image's aspect ratio.
                        RemoteImage(url, Modifier.fillMaxWidth().heightIn(min = 120.dp), ContentScale.FillWidth)
                    }
                }

                // source page
                val capturedUrl = str(s, "captured_url")
                // Only http and https links become a tappable chip, so a URL with any other scheme
                // is never passed to openUri.
                if (capturedUrl != null && (capturedUrl.startsWith("http://") || capturedUrl.startsWith("https://"))) {
                    // The open action is remembered per handler and URL, so tapping always opens
                    // the URL now on screen.
                    val openSource = remember(uriHandler, capturedUrl) { { uriHandler.openUri(capturedUrl) } }
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        modifier = Modifier.height(34.dp).clip(capsule)
                            .background(Palette.field).tap(onClick = openSource).padding(horizontal = 12.dp)
                    ) {
                        IconView(Icon.globe, 13.dp)
                        Text(str(s, "captured_title") ?: Uri.parse(capturedUrl).host ?: capturedUrl,
                            style = Type.sans(13.sp, color = Palette.ink), maxLines = 1)
                        IconView(Icon.arrowUpRight, 11.dp, tint = Palette.ink.copy(0.5f))
                    }
                }

                str(s, "description")?.let {
                    Text(it, style = Type.sans(14.sp, color = Palette.ink.copy(0.8f)))
                }
            }
        }
    }

    // The viewer opens only while an image URL exists, because the tap target above is built only
    // in that case (and ScreenshotViewer shows nothing without one).
    if (zoomed.value) shot.value?.let { ScreenshotViewer(it, onCloseZoom) }
}

/** Fullscreen viewer for a screenshot object; shows nothing without an image URL. */
@Composable
fun ScreenshotViewer(shot: JsonObject, close: () -> Unit) {
    val url = str(shot, "image_url") ?: return
    ZoomedImage(url, close)
}

/** Fullscreen, zoomable image overlay with a close affordance. */
@Composable
fun ZoomedImage(url: String, close: () -> Unit) {
    // Turning off usePlatformDefaultWidth lets the dialog span the whole screen. Turning off
    // decorFitsSystemWindows lets the black backdrop extend under the system bars, which is why
    // the close button adds statusBarsPadding.
    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        val closeZoom = remember(close) { { close() } }
        // Zoom and pan state live inside the dialog content, which leaves composition when zoomed
        // is cleared. Each opening therefore starts at scale 1 with no offset.
        val scale = remember { mutableFloatStateOf(1f) }
        val offX = remember { mutableFloatStateOf(0f) }
        val offY = remember { mutableFloatStateOf(0f) }
        // A back press inside the dialog goes to close, which clears the zoomed flag in
        // ScreenshotScreen.
        BackHandler(onBack = closeZoom)
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            RemoteImage(
                url,
                Modifier.fillMaxSize()
                    .pointerInput(Unit) { detectTransformGestures { _, pan, zoom, _ ->
                        scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 5f)
                        offX.floatValue += pan.x; offY.floatValue += pan.y
                    } }
                    .graphicsLayer {
                        // The transform is applied in the graphics layer at draw time, so the
                        // image's layout size stays the same while it appears zoomed and moved.
                        scaleX = scale.floatValue; scaleY = scale.floatValue
                        translationX = offX.floatValue; translationY = offY.floatValue
                    },
                ContentScale.Fit
            )
            // The close button is placed after the image in the Box, so it draws on top and
            // receives its own taps.
            GlassIconButton(Icon.close, "Close",
                modifier = Modifier.align(Alignment.TopStart).statusBarsPadding().padding(16.dp),
                onClick = closeZoom)
        }
    }
}
