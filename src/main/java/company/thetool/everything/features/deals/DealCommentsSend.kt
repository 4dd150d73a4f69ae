package company.thetool.everything.features.deals

import androidx.compose.runtime.MutableState

import company.thetool.everything.ui.kit.Haptic

import kotlinx.serialization.json.JsonObject

private suspend fun sendComment(dealId: String, body: String, sending: MutableState<Boolean>, draft: MutableState<String>, comments: MutableState<List<JsonObject>>, failed: MutableState<String?>) {
    sending.value = true
    try {
        DealsService.addComment(dealId = dealId, body = body)
        Haptic.success()
        // The draft clears only after addComment returns, so a failed send keeps the typed text.
        draft.value = ""
        loadComments(dealId = dealId, comments = comments, failed = failed)
    } catch (e: Exception) {
        Haptic.warning()
        failed.value = e.message
    }
    // Reset on both paths so sending never stays true.
    sending.value = false
}
