/*
 * Reads the picked file on the IO dispatcher, stops with a toast if no bytes came back, and
 * otherwise forwards everything to upload.
 */
package company.thetool.everything.features.settings

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Resolves a picked file's name/bytes/mime and hands it to the uploader. */
internal suspend fun uploadPickedRecording(
    context: Context,
    uri: Uri,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    kind: RecordingKind,
    onChanged: () -> Unit,
    name: MutableState<String>,
    recordings: List<SettingsJson>,
) {
    // Content resolver queries and stream reads block, so they run on IO; a failed name lookup
    // still yields the fallback name "recording".
    val (bytes, fileName) = withContext(Dispatchers.IO) { readRecording(context, uri) }
    if (bytes == null) {
        SettingsToaster.error("Upload failed")
        return
    }
    // A name with no dot gives an empty extension; "Clip.MP3" gives "mp3".
    val ext = fileName.substringAfterLast('.', "").lowercase()
    upload(scope, busy, kind, onChanged, name, recordings, bytes, fileName, audioMime(ext, context.contentResolver.getType(uri)))
}
