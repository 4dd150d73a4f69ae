/*
 * Deletes one signature on the server, reloads the signature list, and toasts the outcome, with a
 * flag marking the delete as in progress.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

internal suspend fun deleteSignature(
    target: SJ,
    deleting: MutableState<Boolean>,
    provider: String,
    accountId: String,
    signatures: MutableState<List<SJ>>,
    synced: MutableState<String>,
    loaded: MutableState<Boolean>,
    deleteTarget: MutableState<SJ?>
) {
    deleting.value = true
    try {
        SettingsHTTP.delete("/api/mail/signatures/${target["id"].getStr()}")
        load(provider, accountId, signatures, synced, loaded)
        SettingsToaster.success("Signature deleted")
        // Cleared only on success, so a failed delete keeps the target selected.
        deleteTarget.value = null
    } catch (e: Exception) {
        SettingsToaster.error("Failed to delete signature")
    }
    // Reset on both paths, because the catch swallows the exception.
    deleting.value = false
}
