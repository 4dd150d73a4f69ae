/*
 * Turns a picked image into a form image block. It decodes the image, shrinks it, compresses it to
 * JPEG, uploads the bytes and passes the returned URL to onAdd. The uploading flag stays set until
 * the upload attempt ends, and any failure becomes null instead of an exception.
 */
package company.thetool.everything.features.growth

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.MutableState
import company.thetool.everything.features.settings.SettingsHTTP
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Read the picked image → upload it as JPEG media → add an image block. */
internal suspend fun uploadPickedImage(
    onAdd: (FormBuilderModel.Add) -> Unit,
    uploading: MutableState<Boolean>,
    context: Context,
    uri: Uri,
) {
    uploading.value = true
    // Decode + compress off the main thread; images are capped at 2000px on the longer side.
    val bytes = withContext(Dispatchers.IO) {
        runCatching {
            // A missing stream or an undecodable image returns null here, so nothing is uploaded
            // and the toast is shown.
            val raw = context.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it)
            } ?: return@runCatching null
            val max = 2000
            // For example, 4000×3000 becomes 2000×1500: the longer side lands on exactly 2000 and
            // the other scales by integer division.
            val scaled = if (maxOf(raw.width, raw.height) > max) {
                Bitmap.createScaledBitmap(
                    raw,
                    raw.width * max / maxOf(raw.width, raw.height),
                    raw.height * max / maxOf(raw.width, raw.height),
                    true,
                )
            } else raw
            ByteArrayOutputStream().also { out ->
                scaled.compress(Bitmap.CompressFormat.JPEG, 85, out)
            }.toByteArray()
        }.getOrNull()
    }
    val url = bytes?.let {
        // An upload error or a response without "url" also yields null.
        runCatching {
            SettingsHTTP
                .upload("/api/docs/upload-media", it, "image.jpg", "image/jpeg")
                .get("url").text
        }.getOrNull()
    }
    // This is cleared before the branch so that success and failure both end the uploading state.
    uploading.value = false
    if (url != null) onAdd(FormBuilderModel.Add.Image(url))
    else GrowthToasts.show(
        "Couldn't upload the image", true,
    )
}
