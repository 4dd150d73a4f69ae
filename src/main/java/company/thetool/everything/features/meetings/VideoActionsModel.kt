package company.thetool.everything.features.meetings

import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import company.thetool.everything.EverythingApp
import company.thetool.everything.api.Api
import company.thetool.everything.data.bool
import company.thetool.everything.data.double_
import company.thetool.everything.data.obj
import company.thetool.everything.data.str
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.PageBarAction
import company.thetool.everything.ui.kit.Toasts
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/**
 * Compose state for the actions on one loaded video; changing these fields redraws the sheets and
 * dialogs.
 */
internal class VideoActionsModel(private val scope: CoroutineScope) {
    var video: JsonObject? by mutableStateOf(null)
    var sheet: Sheet? by mutableStateOf(null)
    var confirmDelete by mutableStateOf(false)
    var working: String? by mutableStateOf(null)

    var clipToOpen: String? = null

    /** Supplies the current playhead position; returns null by default. */
    var playhead: () -> Double? = { null }

    /** Set when the GIF picker is opened from the GIF embed flow because no
     *  preview GIF has been chosen yet. */
    var embedAfterPreview = false

    /** The video's id, or empty when none is loaded */
    val id: String get() = str(video, "id") ?: ""

    enum class Sheet { ShareLinks, PreviewGif, CreateClip }

    suspend fun load(id: String) {
        // On any failure the previously loaded video is kept.
        runCatching { obj(Api.getJson("/api/videos/$id", true), "video") }
            .getOrNull()?.let { video = it }
    }

    /** The public watch link (the tokened share URL) */
    suspend fun watchUrl(): String? {
        val token = str(video, "share_token") ?: return null
        return "${MeetingsService.videoShareOrigin()}/watch/$token"
    }

    fun copyLink() = scope.launch {
        val url = watchUrl()
        if (url == null) { Toasts.error("This recording has no share link"); return@launch }
        copyText(url, "Share link copied")
    }

    /** "Copy GIF embed" — the preview GIF linking to the watch page and captioned
     *  with the title + duration, copied as HTML; `text/plain` keeps it a plain link
     *  in plaintext clients. */
    fun copyGifEmbed() = scope.launch {
        // No preview GIF chosen yet: open the picker first
        val via = video?.get("preview_gif_start_ms")
        // An absent key and an explicit JSON null both mean no preview GIF is chosen. The flag
        // lets the picker continue into the embed once one is picked.
        if (via == null || via is JsonNull) {
            embedAfterPreview = true
            sheet = Sheet.PreviewGif
            return@launch
        }
        // Without a share token this returns before `working` is set, so no progress state is left
        // behind.
        val shareToken = str(video, "share_token") ?: return@launch
        working = "Preparing GIF embed..."
        val origin = MeetingsService.videoShareOrigin()
        val watchUrl = "$origin/watch/$shareToken"
        // The epoch-millisecond query makes the GIF URL different on every copy, so a client
        // cannot match it to an earlier cached image.
        val gifUrl = "$origin/api/videos/share/$shareToken/preview?v=${Instant.now().toEpochMilli()}"

        // Failures here are ignored; the embed is copied regardless.
        runCatching { Api.postJson("/api/videos/$id/preview-gif") }

        // Duration suffix like " (m:ss)"
        var dur = ""
        // Only a positive duration adds a suffix; a missing, zero or negative one leaves it empty.
        // For example, 125000 ms gives s = 125 and " (2:05)"; seconds are truncated, not rounded.
        double_(video, "duration_ms")?.takeIf { it > 0 }?.let { ms ->
            val s = (ms / 1000).toInt()
            dur = " (${s / 60}:${"%02d".format(s % 60)})"
        }
        // "&" is replaced first so the entities added by the later replacements are not escaped a
        // second time.
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")
        val title = esc(str(video, "title") ?: "Watch recording")
        val html = "<a href=\"$watchUrl\" target=\"_blank\" rel=\"noopener\" "
            .plus("style=\"display:inline-block;text-decoration:none;max-width:100%;\">")
            .plus("<img src=\"$gifUrl\" alt=\"▶ $title$dur\" width=\"480\" ")
            .plus("style=\"display:block;width:480px;max-width:100%;border-radius:8px;border:1px solid #e2e0da;\" /></a>")
        val mgr = EverythingApp.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Clients that take HTML get the GIF anchor; plain-text clients get only the watch URL.
        mgr.setPrimaryClip(ClipData.newHtmlText("GIF embed", watchUrl, html))
        working = null
        Haptic.success()
        MtgToast.show("GIF embed copied. Paste into any email")
    }

    /** Save to the device's Downloads via DownloadManager; only "/" in the title
     *  is replaced in the filename. */
    fun download() {
        val url = str(video, "file_url") ?: return
        val title = str(video, "title") ?: "Recording"
        // A "/" would turn part of the title into a subdirectory of Downloads.
        val name = title.replace("/", "-")
        val mime = str(video, "mime_type") ?: ""
        val ext = when {
            // The URL path is checked without its query string, so a signed ".mp4?..." link still
            // matches. The MIME type is only a fallback, and "mp4" is the default.
            Uri.parse(url).path?.lowercase(Locale.ROOT)?.endsWith(".mp4") == true -> "mp4"
            mime.contains("quicktime") -> "mov"
            mime.contains("webm") -> "webm"
            else -> "mp4"
        }
        // A malformed URL or a failed enqueue is reported by the error toast instead of crashing.
        runCatching {
            val dm = EverythingApp.context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(
                DownloadManager.Request(Uri.parse(url))
                    .setTitle(name)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "$name.$ext")
            )
            MtgToast.show("Downloading")
        }.onFailure { Toasts.error("Download failed") }
    }

    /** true on success. */
    suspend fun delete(): Boolean = try {
        Api.deleteJson("/api/videos/$id")
        MtgToast.show(if (bool(video, "is_tutorial") == true) "Tutorial deleted" else "Recording deleted")
        true
    } catch (_: Exception) {
        Toasts.error("Failed to delete"); false
    }

    /** Actions for the page bar; empty until a video is loaded */
    fun pageBarActions(openWeb: () -> Unit): List<PageBarAction> =
        if (video == null) emptyList() else listOf(
            PageBarAction("Trim", Icon.edit, onClick = { openWeb() }),
            PageBarAction("Create clip", Icon.video, onClick = { sheet = Sheet.CreateClip }),
            PageBarAction("Copy link", Icon.copy, onClick = { copyLink() }),
            PageBarAction("Share links", Icon.share, onClick = { sheet = Sheet.ShareLinks }),
            PageBarAction("Copy GIF embed", Icon.link, onClick = { copyGifEmbed() }),
            PageBarAction("Choose preview GIF", Icon.gif, onClick = { sheet = Sheet.PreviewGif }),
            PageBarAction("Customize share page", Icon.palette, onClick = { openWeb() }),
            PageBarAction("Download", Icon.download, onClick = { download() }),
            PageBarAction("Delete", Icon.trash, destructive = true, onClick = { confirmDelete = true }),
        )
}
