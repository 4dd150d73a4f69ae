package company.thetool.everything.features.inbox

import company.thetool.everything.ui.kit.Toasts

import kotlinx.coroutines.Deferred

/** Undo a move: let the move finish, move the thread back to the inbox, and report a failure. */
internal class UndoMove(
    private val work: Deferred<Result<Unit>>,
    private val conversation: InboxConversation,
) {
    suspend fun run() {
        // Wait for the move so moving back cannot race it; its Result is ignored.
        work.await()
        runCatching { InboxService.moveToInbox(conversation) }
            .onFailure { Toasts.error("Failed to undo move") }
    }
}
