package company.thetool.everything.features.inbox

import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Toasts

/** Moves a conversation to a new status, reverting the optimistic move on failure. */
private suspend fun updateStatus(
    conversation: InboxConversation,
    statusId: String,
    state: FeedState,
) {
    try {
        InboxService.setStatus(conversation, statusId)
    } catch (_: Exception) {
        Haptic.warning()
        Toasts.error("Failed to update status")
        // `conversation` still holds the old status, so putting it back undoes the optimistic
        // move.
        state.replace(conversation)
    }
}
