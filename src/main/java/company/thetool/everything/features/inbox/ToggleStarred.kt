package company.thetool.everything.features.inbox

import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Toasts

/** Stars (or unstars) [conversation] in line with [next], reverting the optimistic flip on failure. */
private suspend fun toggleStarred(
    conversation: InboxConversation,
    next: InboxConversation,
    state: FeedState,
) {
    try {
        // `next` carries the wanted star state; a null isStarred counts as unstar.
        InboxService.setStarred(conversation, next.isStarred == true)
    } catch (_: Exception) {
        Haptic.warning()
        Toasts.error(if (next.isStarred == true) "Could not star" else "Could not unstar")
        // The pre-flip `conversation` is put back.
        state.replace(conversation)
    }
}
