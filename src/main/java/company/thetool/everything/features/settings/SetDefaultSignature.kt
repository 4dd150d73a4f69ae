/*
 * Marks one signature as default on the server, then reloads the list, toasting only on failure.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Haptic

internal suspend fun setDefaultSignature(
    id: String,
    settingDefault: MutableState<String?>,
    provider: String,
    accountId: String,
    signatures: MutableState<List<SJ>>,
    synced: MutableState<String>,
    loaded: MutableState<Boolean>
) {
    // Holds the pending id; it is reset to null afterwards whether the request succeeds or fails.
    settingDefault.value = id
    try {
        SettingsHTTP.patch("/api/mail/signatures/$id", mapOf("isDefault" to true))
        Haptic.success()
        // Reached only if the patch succeeded.
        load(provider, accountId, signatures, synced, loaded)
    } catch (e: Exception) {
        SettingsToaster.error("Failed to set default")
    }
    settingDefault.value = null
}
