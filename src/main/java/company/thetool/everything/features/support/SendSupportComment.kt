/*
 * Sets the sending flag around a support comment post. On success the draft is cleared and the
 * comment list is reloaded; on failure the error message is stored.
 */
package company.thetool.everything.features.support

import androidx.compose.runtime.MutableState

import company.thetool.everything.ui.kit.Haptic

suspend fun sendSupportComment(
    entityType: String, entityId: String, body: String,
    sending: MutableState<Boolean>, draft: MutableState<String>,
    comments: MutableState<List<SupportComment>>,
    failed: MutableState<String?>,
) {
    sending.value = true
    try {
        SupportService.addComment(entityType, entityId, body)
        Haptic.success()
        // The draft is cleared only after addComment returns, so a failed send keeps the typed
        // text.
        draft.value = ""
        loadComments(entityType, entityId, comments, failed)
    } catch (e: Exception) {
        Haptic.warning()
        failed.value = e.message
    }
    sending.value = false
}
