package company.thetool.everything.features.inbox

import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Toasts

/**
 * Applies [tag] to every conversation in [targets] with one backend call. If that call
 * fails, every target is put back via [FeedState.replace].
 */
internal suspend fun applyTagTargets(
    targets: List<InboxConversation>,
    tag: InboxTag,
    state: FeedState,
) {
    try {
        val refs = targets.map { it.conversationRef }
        InboxService.applyTag(refs, tag.id)
        Toasts.show("Tag applied")
    } catch (_: Exception) {
        Haptic.warning()
        Toasts.error("Failed to apply tag")
        // One request covers every target, so a failure reverts all of them, not only some.
        for (conversation in targets) state.replace(conversation)
    }
}
