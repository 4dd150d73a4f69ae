/*
 * Renames a tutorial video on the server, then reloads its details into the shared state.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

suspend fun renameTutorial(id: String, title: String, failed: MutableState<Boolean>, video: MutableState<JsonNode?>) {
    try {
        SettingsHTTP.patch("/api/videos/$id", mapOf("title" to title))
        tutorialDetailLoad(id, failed, video)
    } catch (e: Exception) {
        SettingsToaster.error("Failed to rename")
    }
}
