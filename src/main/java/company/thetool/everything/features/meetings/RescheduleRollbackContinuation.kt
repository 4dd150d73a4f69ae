package company.thetool.everything.features.meetings

internal suspend fun rescheduleRollbackContinuation(
    store: MeetingsStore,
    ev: MtgEvent,
    os: java.time.Instant,
    oe: java.time.Instant,
) {
    // Best-effort move back to the original slot; the store is refreshed either way.
    runCatching { MeetingsService.reschedule(ev, os, oe) }
    // Always reached, because runCatching swallows any revert error, cancellation included.
    store.didWrite()
}
