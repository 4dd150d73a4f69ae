/*
 * Reads the picked image's bytes, uploads them through DocsService and passes the resulting URL to
 * onPick. The uploading flag is cleared on success, on a reported error, and on cancellation.
 */
package company.thetool.everything.features.docs

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import company.thetool.everything.api.Api
import company.thetool.everything.ui.kit.Toasts
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

// Uploads the picked image as a doc icon and passes its URL to onPick.
internal class DocIconUpload(
    private val context: Context,
    private val uri: Uri,
    private val onPick: (String) -> Unit,
    private val uploading: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: throw IllegalStateException()
            val mime = context.contentResolver.getType(uri) ?: "image/png"
            // Any MIME type containing png gets .png; anything else, such as image/webp, is named
            // .jpg but keeps its own MIME type.
            val ext = if (mime.contains("png")) "png" else "jpg"
            val icon = DocsService.uploadIcon(bytes, "icon.$ext", mime)
            onPick(icon.url)
        } catch (e: CancellationException) {
            uploading.value = false
            throw e
        } catch (e: Exception) {
            Toasts.error((e as? Api.Failure)?.message ?: "Upload failed")
        }
        uploading.value = false
    }
}
