/*
 * Shows whichever of three sheets VideoActionsModel.sheet names, and each sheet writes back into
 * that model: setting sheet to null removes the sheet on the next composition. The share-links
 * sheet keeps its own list and loading flags, fills them through VideoShareLinksSheetLoad and asks
 * the model to read the video again after each change. The clip sheet turns its time fields into
 * seconds with seconds, checks them against the recording's length, posts the clip and opens it.
 * The preview sheet patches the GIF start, copies it into actions.video and, when
 * embedAfterPreview is set, goes on to copyGifEmbed.
 */
package company.thetool.everything.features.meetings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.api.Api
import company.thetool.everything.data.double_
import company.thetool.everything.data.obj
import company.thetool.everything.data.str
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.BrandField
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.Toasts
import company.thetool.everything.ui.kit.Type
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The sheet [VideoActionsModel.sheet] names, over the recording's page; closing it clears the name. */
@Composable
internal fun VideoActionSheet(actions: VideoActionsModel) {
    // Nothing is composed while no sheet is named.
    val sheet = actions.sheet ?: return
    StandardSheet(onDismiss = { actions.sheet = null }) {
        when (sheet) {
            VideoActionsModel.Sheet.ShareLinks -> VideoShareLinksSheet(actions.id) { actions.load(actions.id) }
            VideoActionsModel.Sheet.CreateClip -> VideoClipSheet(actions)
            VideoActionsModel.Sheet.PreviewGif -> VideoPreviewGifSheet(actions)
        }
    }
}

/** The recording's share links: each one's address to copy or revoke, and a new one; [reload] reads the video again after either. */
@Composable
private fun VideoShareLinksSheet(videoId: String, reload: suspend () -> Unit) {
    val scope = rememberCoroutineScope()
    val shares = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    // This origin stays when videoShareOrigin throws.
    val origin = remember { mutableStateOf("https://app.example") }
    LaunchedEffect(videoId) {
        // Runs before the list loads, so rows never show before the origin read ends.
        origin.value = runCatching { MeetingsService.videoShareOrigin() }.getOrDefault(origin.value)
        VideoShareLinksSheetLoad(videoId, shares, loading)
    }
    SheetHeader("Share links")
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // With no rows, the loading flag picks between the waiting text and the empty text.
        if (shares.value.isEmpty()) {
            Text(if (loading.value) "Loading..." else "No share links yet.", style = Type.sans(14.sp, color = Palette.secondary))
        }
        shares.value.forEach { share ->
            val link = "watch/${str(share, "token") ?: str(share, "id")}"
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("/$link", Modifier.weight(1f), maxLines = 1, style = Type.sans(14.sp, color = Palette.ink))
                // CopyLinkAction receives the origin state holder itself, not its value at
                // composition.
                MtgPill("Copy", onClick = CopyLinkAction(link, origin))
                MtgPill("Revoke", onClick = {
                    // Taken off at once; a failed revoke reloads the list.
                    shares.value = shares.value - share
                    scope.launch { revokeVideoShareLink(videoId, str(share, "id").orEmpty(), shares, loading); reload() }
                })
            }
        }
        MtgPrimaryButton("New share link", loading.value) {
            // The list is reloaded and reload runs whether the post succeeded or failed.
            scope.launch {
                runCatching { Api.postJson("/api/videos/$videoId/share") }
                    .onSuccess { MtgToast.show("Share link created") }
                    .onFailure { Toasts.error("Could not create the link") }
                VideoShareLinksSheetLoad(videoId, shares, loading)
                reload()
            }
        }
    }
}

/** "m:ss" (or "h:mm:ss") as seconds; null when it is not a time. */
private fun seconds(text: String): Double? =
    text.trim().split(":").map { it.toIntOrNull() ?: return null }.fold(0.0) { acc, part -> acc * 60 + part }

/** A clip of the recording from a start to an end time, with a title; the new clip opens once made. */
@Composable
private fun VideoClipSheet(actions: VideoActionsModel) {
    val scope = rememberCoroutineScope()
    val nav = LocalNav.current
    // Seconds; a missing duration gives 0, which turns off every check and cap against the length
    // below.
    val length = (double_(actions.video, "duration_ms") ?: 0.0) / 1000
    // Remembered, so the playhead is read once when the sheet opens, not as playback moves.
    val from = remember { actions.playhead() ?: 0.0 }
    val title = remember { mutableStateOf("${str(actions.video, "title") ?: "Recording"} (clip)") }
    val start = remember { mutableStateOf(MtgDate.mmss(from)) }
    // The end defaults to 30 seconds after the start, capped at the length: from 100 with length
    // 110 gives 110, with length 0 gives 130.
    val end = remember { mutableStateOf(MtgDate.mmss(if (length > 0) minOf(from + 30, length) else from + 30)) }
    val saving = remember { mutableStateOf(false) }
    SheetHeader("Create clip")
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        BrandField(title.value, { title.value = it }, label = "Clip title")
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            BrandField(start.value, { start.value = it }, label = "Start", modifier = Modifier.weight(1f))
            BrandField(end.value, { end.value = it }, label = "End", modifier = Modifier.weight(1f))
        }
        MtgPrimaryButton("Create clip", saving.value) {
            // seconds folds each colon-separated part into base 60: 1:30 gives 1, then 1*60+30 =
            // 90.0; 1:02:03 gives 3723.0; and any non-integer part, such as 1:3x, gives null.
            val a = seconds(start.value)
            val b = seconds(end.value)
            // Rejects unreadable times, an end at or before the start (start 0:10, end 0:05), and,
            // when the length is known, an end past it.
            if (a == null || b == null || b <= a || (length > 0 && b > length)) {
                Toasts.error("The clip must end after it starts, within the recording")
                return@MtgPrimaryButton
            }
            // Set before the launch and cleared after either outcome, below.
            saving.value = true
            scope.launch {
                runCatching {
                    // Seconds become whole milliseconds by truncation: 1.5 gives 1500.
                    val answer = Api.postJson("/api/videos/${actions.id}/clips", mapOf(
                        "title" to title.value.trim(), "start_ms" to (a * 1000).toLong(), "end_ms" to (b * 1000).toLong(),
                    ))
                    // The id is taken from a nested clip object first, else from the answer's top
                    // level; it may be null.
                    str(obj(answer, "clip"), "id") ?: str(answer as? JsonObject, "id")
                }.onSuccess { id ->
                    actions.clipToOpen = id
                    actions.sheet = null
                    MtgToast.show("Clip created")
                    // Navigation only happens when an id came back; a null id still counts as
                    // success.
                    actions.clipToOpen?.let { nav.open("/videos/$it") }
                }.onFailure { Toasts.error("Could not create the clip") }
                saving.value = false
            }
        }
    }
}

/** The moment the recording's preview GIF starts: its start, the playhead, or a quarter, half or three quarters in.
 *  Chosen on the way to a GIF embed, the embed is copied next. */
@Composable
private fun VideoPreviewGifSheet(actions: VideoActionsModel) {
    val scope = rememberCoroutineScope()
    val length = (double_(actions.video, "duration_ms") ?: 0.0) / 1000
    val chosen = double_(actions.video, "preview_gif_start_ms")?.div(1000)
    // Start is always offered, the current position only when the model has a playhead, and the
    // quarter marks only for a known length: 120 seconds gives 30, 60 and 90.
    val options = listOfNotNull(
        "Start" to 0.0,
        actions.playhead()?.let { "Current position" to it },
    ) + if (length > 0) listOf(0.25, 0.5, 0.75).map { f -> MtgDate.mmss(length * f) to length * f } else emptyList()
    SheetHeader("Choose preview GIF")
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("The GIF plays a few seconds from this moment.", style = Type.sans(14.sp, color = Palette.secondary))
        MtgFlow(6.dp, 6.dp) {
            options.forEach { (label, at) ->
                MtgChoicePill(label, chosen != null && kotlin.math.abs(chosen - at) < 1) {
                    scope.launch {
                        val ms = (at * 1000).toLong()
                        runCatching { Api.patchJson("/api/videos/${actions.id}", mapOf("preview_gif_start_ms" to ms)) }
                            .onSuccess {
                                // The new start is merged into the local video so the chosen pill
                                // matches without a reload; a null video starts from an empty
                                // object.
                                actions.video = JsonObject(actions.video.orEmpty() + ("preview_gif_start_ms" to JsonPrimitive(ms)))
                                actions.sheet = null
                                MtgToast.show("Preview GIF set")
                                // The flag is cleared before copying, so a later choice in this
                                // sheet does not copy again.
                                if (actions.embedAfterPreview) { actions.embedAfterPreview = false; actions.copyGifEmbed() }
                            }
                            .onFailure { Toasts.error("Could not set the preview GIF") }
                    }
                }
            }
        }
    }
}
