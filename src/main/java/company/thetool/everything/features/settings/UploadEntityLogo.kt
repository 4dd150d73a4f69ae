/*
 * Uploads a picked image as an entity's logo with the entity id as a form field, and forwards the
 * returned URL to onUrl.
 */
package company.thetool.everything.features.settings

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

internal suspend fun uploadEntityLogo(
    context: Context,
    uri: Uri,
    entityId: String,
    onUrl: (String) -> Unit,
    uploading: MutableState<Boolean>,
) {
    val file = context.readPicked(uri)
    // A null read or a non-image MIME type returns before uploading is set, so the flag is never
    // raised for rejected files.
    if (file == null || !file.mime.startsWith("image/")) {
        SettingsToaster.error("That file is not an image")
        return
    }
    uploading.value = true
    try {
        val response: SJ = SettingsHTTP.upload(
            "/api/workspace/entity-logo",
            file.bytes,
            "logo.${file.ext}",
            file.mime,
            fields = mapOf("entityId" to entityId),
        )
        // If the response has no url text, onUrl is not called and no error is shown.
        response.get("url").text?.let(onUrl)
    } catch (caught: Exception) {
        SettingsToaster.error("Failed to upload logo")
    }
    uploading.value = false
}
