package company.thetool.everything.features.inbox

import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Toasts
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

/**
 * The actual archive call, made after a delay and skipped if `undone` was set in the
 * meantime. On failure the conversation is restored at [index].
 */
internal suspend fun archiveAfterDelay(
    undone: Ref.BooleanRef,
    conversation: InboxConversation,
    state: FeedState,
    index: Int,
) {
    // Undo has 4.5 seconds to set `undone` before the archive is sent.
    delay(4500)
    // Checked only once; an undo set after this point no longer stops the call.
    if (undone.element) return
    try {
        InboxService.archive(conversation)
    } catch (_: Exception) {
        Haptic.warning()
        Toasts.error("Failed to archive")
        state.restore(conversation, index)
    }
}
