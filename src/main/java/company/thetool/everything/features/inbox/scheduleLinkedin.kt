package company.thetool.everything.features.inbox

import java.time.Instant

/**
 * Schedules the LinkedIn message through [InboxComposerService.linkedinSchedule] for the current time,
 * with the staged files attached.
 */
internal suspend fun scheduleLinkedin(convo: InboxConversation, thread: InboxThread, text: String, staged: List<StagedFile>) {
    // Time is read once before the call, so scheduledAt is when this function ran.
    val now = Instant.now()

    InboxComposerService.linkedinSchedule(
        c = convo,
        thread = thread,
        text = text,
        at = now,
        files = staged.map { it.file },
    )
}
