/*
 * Turns a picked image into PNG bytes and uploads them, or shows an error toast, with the
 * uploading flag set while this runs.
 */
package company.thetool.everything.features.settings

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickBubbleIcon(
    model: WCModel, uploading: MutableState<Boolean>, context: Context, uri: Uri,
) {
    uploading.value = true
    // Decoding and re-encoding run on the IO dispatcher, not the caller's thread.
    val bytes = withContext(Dispatchers.IO) { readPngBytes(context, uri) }
    if (bytes == null) SettingsToaster.error("Please pick an image")
    else model.uploadCustomIcon(bytes)
    uploading.value = false
}
