package company.thetool.everything.features.inbox

import kotlinx.coroutines.Deferred

/** Once [work] has finished, write the conversation's status; a failure is ignored. */
internal class ApplyStatus(
    private val work: Deferred<Result<Unit>>,
    private val conversation: InboxConversation,
) {
    suspend fun run() {
        work.await()
        // The status is written only after the work ends, and a failure here is dropped.
        runCatching { InboxService.setStatus(conversation, conversation.statusId) }
    }
}
