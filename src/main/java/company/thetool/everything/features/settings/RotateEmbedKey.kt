/*
 * Posts to the website-tracking settings endpoint, adopts any returned settings into shared state,
 * toasts the outcome, and raises the saving flag meanwhile.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

suspend fun rotateEmbedKey(saving: MutableState<Boolean>, settings: MutableState<SJ>) {
    saving.value = true
    try {
        val response = SettingsHTTP.post("/api/website-tracking/settings", null)
        val sj = response
        // Without a settings entry, the current settings stay as they are.
        if (sj.get("settings").exists) {
            settings.value = sj.get("settings")
        }
        SettingsToaster.success("Embed key rotated")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        SettingsToaster.error(e, "Rotate failed")
    }
    saving.value = false
}
