package company.thetool.everything.features.sequences

/**
 * Sets a sequence's status. Restores the pre-update snapshot [before] and toasts an error
 * if the server call fails.
 */
internal suspend fun updateSeqStatus(
    id: String,
    status: String,
    store: SeqListStore,
    before: SeqService.ListData,
) {
    try {
        SeqService.patch(id, mapOf("status" to status))
        SeqToasts.show("Sequence $status")
    } catch (e: Exception) {
        // Replaces the whole list data with the snapshot, so any other change made since then is
        // lost too.
        store.data = before
        SeqToasts.error(e, "Failed to update sequence")
    }
}
