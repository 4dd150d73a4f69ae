/*
 * Turns a picked image into a size-limited JPEG, uploads it and inserts an image element into the
 * document, showing a toast on failure. Reading, decoding and compressing run on the IO
 * dispatcher, while the upload and insertion run in the caller's context.
 */
package company.thetool.everything.features.contracts

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.compose.runtime.MutableState

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun uploadPickedImage(
    context: Context,
    uri: Uri,
    imageAfter: MutableState<String>,
    sorted: List<TBElement>,
    doc: MutableState<TBDoc>,
    focused: MutableState<String?>,
    setUploading: (Boolean) -> Unit
) {
    setUploading(true)
    try {
        val bytes = withContext(Dispatchers.IO) {
            // A missing stream gives an empty array, so decoding returns null and the function
            // ends quietly, with no upload and no toast.
            val raw = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
            val bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.size) ?: return@withContext null
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
            var result = out.toByteArray()
            // Re-encode at a lower quality when the first pass is over 5 MB
            if (result.size > 5 * 1024 * 1024) {
                val out2 = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out2)
                result = out2.toByteArray()
            }
            result
        }
        if (bytes != null) {
            // An image still over 5 MB after the quality-50 pass is rejected here.
            if (bytes.size > 5 * 1024 * 1024) {
                CToasts.show("Image must be under 5MB", true)
            } else {
                val url = TBStore.uploadImage(bytes)
                val el = TBElement.make("image", 0.0).copy(imageUrl = url)
                insertEl(sorted, doc, focused, el, imageAfter.value)
            }
        }
    } catch (e: CancellationException) {
        setUploading(false)
        throw e
    } catch (e: Exception) {
        CToasts.show("Upload failed", true)
    }
    setUploading(false)
}
