package company.thetool.everything.features.meetings

// Saves the hidden calendars; on failure the previous list is restored.
internal suspend fun setHiddenSourcesContinuation(
    next: List<String>,
    store: MeetingsStore,
    rollback: List<String>,
) {
    // The store is only touched on failure; success leaves it as is.
    try { MeetingsService.setHidden(next) }
    catch (e: Exception) { store.hidden = rollback; MtgToast.error("Couldn't save calendar visibility") }
}
