package company.thetool.everything.features.inbox

import company.thetool.everything.ui.kit.Toasts

import kotlinx.coroutines.Deferred

/** Undo an archive: wait for it to land, then put the thread back in the inbox. */
internal class UndoArchive(
    private val work: Deferred<Result<Unit>>,
    private val conversation: InboxConversation,
) {
    suspend fun run() {
        // Wait for the archive so moving back cannot race it; its Result is ignored.
        work.await()
        runCatching { InboxService.moveToInbox(conversation) }
            .onFailure { Toasts.error("Failed to undo archive") }
    }
}
