package company.thetool.everything.features.sequences

/** Clones a sequence and opens the new copy. */
internal suspend fun duplicateSeq(seq: SeqListItem, onOpen: (String) -> Unit) {
    try {
        val copyId = SeqService.clone(seq.id)
        // An empty returned id skips opening, and no error is shown.
        if (copyId.isNotEmpty()) onOpen(copyId)
    } catch (e: Exception) {
        SeqToasts.error(e, "Failed to duplicate")
    }
}
