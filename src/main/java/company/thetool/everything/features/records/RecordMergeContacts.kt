/*
 * Merges the current contact into the kept one by posting both ids to the merge endpoint, with the
 * merging flag set around the request. On success it shows a toast, dismisses, then reports the
 * kept id, and any exception shows an error toast instead.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.MutableState

import company.thetool.everything.ui.kit.Toasts

import kotlinx.serialization.json.JsonObject

internal suspend fun mergeContacts(
    keep: JsonObject,
    currentId: String,
    onDismiss: () -> Unit,
    onMerged: (String) -> Unit,
    merging: MutableState<Boolean>,
) {
    setMerging(merging, true)
    try {
        RecordsService.post(
            "/api/contacts/merge",
            mapOf("keepId" to getId(keep), "removeId" to currentId),
        )
        Toasts.show("Contacts merged successfully")
        onDismiss()
        onMerged(getId(keep))
    } catch (e: Exception) {
        toastError(e, "Merge failed")
    } finally {
        // Runs on success and on failure alike, so the flag is always cleared.
        setMerging(merging, false)
    }
}

private fun setMerging(state: MutableState<Boolean>, value: Boolean) { state.value = value }
