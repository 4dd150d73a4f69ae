package company.thetool.everything.features.meetings

internal suspend fun rescheduleRollbackContinuation(
    store: MeetingsStore,
    ev: MtgEvent,
    os: java.time.Instant,
    oe: java.time.Instant,
) {
    // Moves back to the original slot; a failed revert drops the local undo, so the event shows where the server
    // keeps it, and says so. The store is refreshed either way.
    runCatching { MeetingsService.reschedule(ev, os, oe) }.onFailure { store.moves.remove(ev.key); MtgToast.error("Couldn't undo the move") }
    // Always reached, because runCatching swallows any revert error, cancellation included.
    store.didWrite()
}
