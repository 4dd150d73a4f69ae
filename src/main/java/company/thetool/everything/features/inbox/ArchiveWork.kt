package company.thetool.everything.features.inbox

/** Archive the thread, capturing any failure in the result. */
internal class ArchiveWork(private val conversation: InboxConversation) {
    /**
     * Failures come back as a failed Result instead of being thrown.
     */
    suspend fun run(): Result<Unit> =
        runCatching { InboxService.archive(conversation) }
}
