/*
 * Uploads a picked file to storage and records it as an asset of the given entity. onPickedUri
 * launches uploadPickedAsset in the caller's scope. The upload reads the file, stores its bytes
 * under the signed-in user's folder, registers the public URL with SupportService and reloads the
 * asset list. The uploading flag stays true for the whole run and is cleared after success or
 * failure.
 */
package company.thetool.everything.features.support

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import company.thetool.everything.auth.Auth
import company.thetool.everything.features.settings.SJ
import company.thetool.everything.features.settings.SettingsStorage
import company.thetool.everything.features.settings.readPicked
import company.thetool.everything.ui.kit.Haptic
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private suspend fun uploadPickedAsset(context: Context, uri: Uri, entity: String, entityId: String, uploading: MutableState<Boolean>, assets: MutableState<List<SJ>>) {
    uploading.value = true
    try {
        // Both of these failures are thrown so that they reach the catch below and show the same
        // toast.
        val f = readPicked(context, uri) ?: throw IllegalStateException("Couldn't read the file")
        val uid = Auth.userId ?: throw IllegalStateException("Signed out")
        // The timestamp and six UUID characters keep names distinct, e.g.
        // uid/entity-assets/123-3f2a9c.bin when the extension is empty.
        val path = "$uid/entity-assets/${System.currentTimeMillis()}-${UUID.randomUUID().toString().take(6)}.${f.ext.ifEmpty { "bin" }}"
        SettingsStorage.upload("avatars", path, f.bytes, f.mime, false)
        // Any image MIME type gives image, a PDF MIME type or extension gives pdf, and everything
        // else gives document.
        val kind = when {
            f.mime.startsWith("image/") -> "image"
            f.mime == "application/pdf" || f.ext == "pdf" -> "pdf"
            else -> "document"
        }
        SupportService.addAsset(mapOf(
            "entity_type" to entity, "entity_id" to entityId,
            "url" to SettingsStorage.publicUrl("avatars", path), "title" to f.name,
            "kind" to kind, "mime_type" to f.mime, "size_bytes" to f.bytes.size,
        ))
        loadAssets(entity, entityId, assets)
        Haptic.success()
    } catch (_: Exception) {
        SupportToasts.show("Upload failed")
    }
    // Sits after the try/catch so the flag resets on both paths.
    uploading.value = false
}

/** A file picked for [entity]'s assets: uploads it in [scope] (see [PickedAssetUploader]). */
internal fun onPickedUri(scope: CoroutineScope, context: Context, entity: String, entityId: String, uploading: MutableState<Boolean>, assets: MutableState<List<SJ>>, uri: Uri) {
    scope.launch { uploadPickedAsset(context, uri, entity, entityId, uploading, assets) }
}
