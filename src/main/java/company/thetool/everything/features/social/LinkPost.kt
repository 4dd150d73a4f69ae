/*
 * Links post id to the platform post identified by key through one POST request. On success it
 * gives a haptic, shows a toast and calls onLinked. On failure it shows an error toast.
 */
package company.thetool.everything.features.social

import androidx.compose.runtime.MutableState
import company.thetool.everything.api.Api
import company.thetool.everything.data.str
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Toasts
import kotlinx.serialization.json.JsonObject

internal suspend fun linkPost(
    id: String,
    c: JsonObject,
    key: String,
    onLinked: () -> Unit,
    saving: MutableState<String?>,
) {
    try {
        Api.postJson(
            "/api/social/posts/$id/link",
            mapOf("platform" to str(c, "platform"), "key" to key),
        )
        Haptic.success()
        Toasts.show("Post linked. Its numbers will show from the next sync.")
        onLinked()
    } catch (e: Exception) {
        // A null or empty exception message falls back to a fixed text.
        Toasts.error(e.message?.takeIf { it.isNotEmpty() } ?: "Could not link the post")
    } finally {
        // Clearing saving in finally resets it whether the request succeeded or threw.
        saving.value = null
    }
}
