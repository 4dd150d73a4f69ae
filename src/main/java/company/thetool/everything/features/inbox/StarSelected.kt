package company.thetool.everything.features.inbox

import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Toasts

/** Stars (or unstars, when [next] is false) every selected conversation the same way. */
private suspend fun starSelected(
    targets: List<InboxConversation>,
    next: Boolean,
    state: FeedState,
) {
    // One call per conversation; a failure reverts only that one and the rest still run.
    targets.forEach { conversation ->
        try {
            InboxService.setStarred(conversation, next)
        } catch (_: Exception) {
            Haptic.warning()
            Toasts.error(if (next) "Could not star everything" else "Could not unstar everything")
            state.replace(conversation)
        }
    }
}
