package company.thetool.everything.features.sequences

/** Detaches [tag] from a sequence, reverting the local change if the server call fails. */
internal suspend fun removeTagFromSeq(seqId: String, tag: SeqTag, store: SeqListStore) {
    try {
        SeqService.removeTag(seqId, tag.id)
    } catch (e: Exception) {
        // Puts the tag back, undoing the local removal made before this call.
        store.mutate(seqId) { s -> s.copy(tags = s.tags + tag) }
        SeqToasts.show("Failed to remove tag", true)
    }
}
