/*
 * Reads a picked image, shows it as a preview, uploads it to the avatars bucket and points the
 * profile at its public URL. Preview and busy are set before the upload and cleared afterwards on
 * success or failure.
 */
package company.thetool.everything.features.settings

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.MutableState

// uploadProfilePhoto uploads the picked image, shows a preview while uploading, then updates
// avatar_url (+ avatar_source = "upload"). A failed profile update is reported as a failure, like a
// failed upload.
internal suspend fun uploadProfilePhoto(
    context: Context, uri: Uri, preview: MutableState<Bitmap?>, busy: MutableState<Boolean>,
) {
    // If the pick cannot be read, the function returns before setting the preview or the busy
    // flag.
    val processed = readPicked(context, uri) ?: return
    // If the bytes fail to decode, the preview stays null but the upload still goes ahead.
    val bitmap = runCatching { BitmapFactory.decodeByteArray(processed.bytes, 0, processed.bytes.size) }.getOrNull()
    setPreview(preview, bitmap)
    setBusy(busy, true)
    val userId = SettingsSession.userId
    val path = "$userId/avatar.${processed.ext}"
    try {
        // Any mime type not starting with image/ is sent as image/jpeg.
        val contentType = if (processed.mime.startsWith("image/")) processed.mime else "image/jpeg"
        SettingsStorage.upload("avatars", path, processed.bytes, contentType)
        // The timestamp query makes the stored URL change on every upload, even though the path
        // repeats.
        val publicUrl = "${SettingsStorage.publicUrl("avatars", path)}?t=${System.currentTimeMillis()}"
        SettingsDB.update("profiles", mapOf("avatar_url" to publicUrl, "avatar_source" to "upload"), id = userId)
        SettingsToaster.success("Photo updated")
        SettingsSession.refresh()
    } catch (_: Exception) {
        SettingsToaster.error("Failed to upload avatar")
    }
    setPreview(preview, null)
    setBusy(busy, false)
}

private fun setPreview(state: MutableState<Bitmap?>, value: Bitmap?) {
    state.value = value
}

internal fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
