package company.thetool.everything.features.media

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.api.Api
import company.thetool.everything.data.Db
import company.thetool.everything.features.meetings.MeetingsService
import company.thetool.everything.features.meetings.MtgDate
import company.thetool.everything.features.meetings.MtgSegmented
import company.thetool.everything.nav.AppNav
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.nav.WebPage
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.EmptyNote
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.PageBarAction
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PullRefresh
import company.thetool.everything.ui.kit.RemoteImage
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// `/videos`: the media library (videos and screenshots), and `media/web?path=`, the web editor.

/** The library's two lists. */
internal val FORMATS: List<Pair<String, String>> = listOf("Videos" to "videos", "Screenshots" to "screenshots")

/** Screenshot table columns: key to (header, width in dp). */
internal val SHOT_COLUMNS: Map<String, Pair<String, Double>> = linkedMapOf(
    "title" to ("Title" to 220.0),
    "source" to ("Source" to 110.0),
    "size" to ("Size" to 90.0),
    "category" to ("Category" to 130.0),
    "added" to ("Added" to 110.0),
    "views" to ("Views" to 70.0),
)

/** Capture sources and their labels. */
internal val SHOT_SOURCES: Map<String, String> = mapOf(
    "desktop" to "Desktop app",
    "extension" to "Browser extension",
    "android" to "Android",
    "iphone" to "iPhone",
    "upload" to "Upload",
)

internal object MediaFormat {
    /** "Mar 4, 2025" for an ISO time; empty when it doesn't parse. */
    fun day(iso: String?): String = MtgDate.parse(iso)?.let { MtgDate.format(it, "MMM d, yyyy") } ?: ""
}

/** The screenshot row's leading icon. */
internal fun MediaIcon(): ImageVector = Icons.Filled.Image

private fun arr(o: JsonObject?, key: String): List<JsonObject> =
    (o?.get(key) as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()

private fun text(o: JsonObject, key: String): String? = runCatching { o[key]?.jsonPrimitive?.content }.getOrNull()

/** Loads videos and screenshots into one library object; a failure sets [failed]. */
internal suspend fun loadMedia(library: MutableState<JsonObject?>, failed: MutableState<String?>) {
    try {
        val videos = Api.getJson("/api/videos?limit=100", fresh = true)
        val shots = runCatching { Api.getJson("/api/screenshots?limit=100", fresh = true) }.getOrNull()
        fun list(raw: kotlinx.serialization.json.JsonElement?, key: String) =
            (raw as? JsonArray) ?: ((raw as? JsonObject)?.get(key) as? JsonArray) ?: JsonArray(emptyList())
        library.value = buildJsonObject {
            put("videos", list(videos, "videos"))
            put("screenshots", list(shots, "screenshots"))
        }
        failed.value = null
    } catch (e: Exception) {
        failed.value = (e as? Api.Failure)?.message ?: "Failed to load media"
    }
}

internal suspend fun load(library: MutableState<JsonObject?>, failed: MutableState<String?>) = loadMedia(library, failed)

internal fun readFailed(failed: MutableState<String?>): String? = failed.value
internal fun writeShot(shot: MutableState<JsonObject?>, s: JsonObject) { shot.value = s }
internal fun readShareOrigin(origin: MutableState<String?>): String = origin.value ?: "https://app.example"
internal fun writeSelected(selected: MutableState<Set<String>?>, ids: Set<String>) { selected.value = ids }
internal fun writeConfirmDelete(confirm: MutableState<Boolean?>, v: Boolean) { confirm.value = v }
internal fun openVideo(nav: AppNav, id: String) { if (id.isNotEmpty()) nav.open("/videos/$id") }

/** Uploads a picked image to the screenshots bucket and records it; true when both succeed. */
internal suspend fun uploadScreenshot(context: Context, uri: Uri): Boolean = withContext(Dispatchers.IO) {
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@withContext false
    val mime = context.contentResolver.getType(uri) ?: "image/png"
    val init = Api.postJson("/api/screenshots/upload-init", mapOf("contentType" to mime))
    val uploadUrl = (init as? JsonObject)?.let { text(it, "uploadUrl") } ?: return@withContext false
    val put = Db.http.newCall(Request.Builder().url(uploadUrl).put(bytes.toRequestBody(mime.toMediaType())).build())
        .execute().use { it.isSuccessful }
    if (!put) return@withContext false
    Api.postJson(
        "/api/screenshots/upload-finalize",
        mapOf(
            "screenshotId" to text(init, "screenshotId"), "storedPath" to text(init, "storedPath"),
            "mimeType" to mime, "fileSize" to bytes.size, "source" to "android",
        ),
    )
    true
}

internal fun onPickedImage(scope: CoroutineScope, busy: MutableState<String?>, context: Context, onDone: () -> Unit, onClose: () -> Unit, uri: Uri) {
    busy.value = "Uploading…"
    scope.uploadPickedScreenshot(context, uri, busy, onDone, onClose)
}

internal fun onPickedImageAlt(scope: CoroutineScope, busy: MutableState<String?>, context: Context, onDone: () -> Unit, onClose: () -> Unit, uri: Uri) =
    onPickedImage(scope, busy, context, onDone, onClose, uri)

/** A video in the library: poster, title, date and length, with copy / delete. */
@Composable
internal fun VideoCard(v: JsonObject, lib: JsonObject?, onCopy: (() -> Unit)?, onOpen: () -> Unit, onDelete: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(ContinuousShape(14.dp)).background(Palette.card).tap(onClick = onOpen).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        text(v, "thumbnail_url")?.let { RemoteImage(it, Modifier.fillMaxWidth().height(150.dp).clip(ContinuousShape(10.dp))) }
        Text(text(v, "title") ?: "Untitled video", maxLines = 2, style = Type.sans(15.sp, FontWeight.SemiBold, Palette.ink))
        val meta = listOfNotNull(
            MediaFormat.day(text(v, "created_at")).ifEmpty { null },
            text(v, "duration_ms")?.toDoubleOrNull()?.let { MtgDate.clock(it) },
            text(v, "views")?.let { "$it views" },
        ).joinToString(" · ")
        Text(meta, style = Type.sans(12.sp, color = Palette.secondary))
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            if (onCopy != null) Text("Copy link", Modifier.tap(onClick = onCopy), style = Type.sans(13.sp, FontWeight.Medium, Palette.accent))
            Text("Delete", Modifier.tap(onClick = onDelete), style = Type.sans(13.sp, FontWeight.Medium, Palette.secondary))
        }
    }
}

/** A screenshot in the library. */
@Composable
internal fun ShotCard(s: JsonObject, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(ContinuousShape(12.dp)).background(Palette.card).tap(onClick = onClick).padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        text(s, "image_url")?.let { RemoteImage(it, Modifier.height(56.dp).fillMaxWidth(0.3f).clip(ContinuousShape(8.dp))) }
        Column(Modifier.weight(1f)) {
            Text(text(s, "title") ?: text(s, "captured_title") ?: "Screenshot", maxLines = 1,
                style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
            Text(listOfNotNull(text(s, "source")?.let { SHOT_SOURCES[it] ?: it }, MediaFormat.day(text(s, "created_at")))
                .joinToString(" · "), style = Type.sans(12.sp, color = Palette.secondary))
        }
    }
}

/** `/videos`: the media library. */
@Composable
fun MediaEntryScreen() {
    val nav = LocalNav.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val library = remember { mutableStateOf<JsonObject?>(null) }
    val failed = remember { mutableStateOf<String?>(null) }
    val format = rememberSaveable { mutableStateOf("videos") }
    val shareOrigin = remember { mutableStateOf<String?>(null) }
    val selected = remember { mutableStateOf<Set<String>?>(null) }
    val confirmDelete = remember { mutableStateOf<Boolean?>(null) }
    val shot = remember { mutableStateOf<JsonObject?>(null) }
    val busy = remember { mutableStateOf<String?>(null) }
    val onPicked = remember { PickedImageCallback(scope, busy, context, { scope.launch { loadMedia(library, failed) } }, {}) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) onPicked(uri)
    }
    LaunchedEffect(Unit) {
        MediaScreenLoadCoroutine(library, failed)(this)
        shareOrigin.value = runCatching { MeetingsService.videoShareOrigin() }.getOrNull()
    }
    LaunchedEffect(shot.value) { shot.value?.let { s -> text(s, "id")?.let { nav.open("/screenshots/$it") }; shot.value = null } }
    LaunchedEffect(confirmDelete.value) {
        if (confirmDelete.value != true) return@LaunchedEffect
        val ids = selected.value.orEmpty()
        for (id in ids) runCatching { Api.deleteJson("/api/videos/$id") }
        confirmDelete.value = null; selected.value = null
        loadMedia(library, failed)
    }
    val actions = listOf(PageBarAction("Add screenshot", Icon.plus, onClick = {
        picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }))
    Page(title = "Media", actions = actions) { pad ->
        PullRefresh(LoadMediaAction(library, failed)) {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = pad.calculateTopPadding() + 8.dp, bottom = 120.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item { MtgSegmented(FORMATS.map { it.second to it.first }, format.value, { format.value = it }) }
                busy.value?.let { b -> item { Text(b, style = Type.sans(12.sp, color = Palette.secondary)) } }
                val lib = library.value
                when {
                    lib == null && failed.value != null -> item { FailedNote(failed).invoke(this) }
                    lib == null -> item { Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { Text("Loading…") } }
                    format.value == "videos" -> {
                        val all = arr(lib, "videos")
                        if (all.isEmpty()) item { NoVideosNote(all).invoke(this) }
                        items(all, key = { text(it, "id") ?: it.hashCode().toString() }, contentType = NullContentType) { v ->
                            VideoItem(lib, nav, shareOrigin, selected, confirmDelete).invoke(v)
                        }
                    }
                    else -> {
                        val all = arr(lib, "screenshots")
                        if (all.isEmpty()) item { NoScreenshotsNote(all).invoke(this) }
                        items(all, key = { text(it, "id") ?: it.hashCode().toString() }, contentType = NullContentType) { s -> ShotItem(shot).invoke(s) }
                    }
                }
            }
        }
    }
}

/** `media/web?path=`: the web app's media pages (trim, share page) in a web view. */
@Composable
fun MediaWebEntryScreen() {
    val nav = LocalNav.current
    val path = nav.controller.currentBackStackEntry?.arguments?.getString("path") ?: "/videos"
    WebPage(path)
}
