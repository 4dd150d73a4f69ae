package company.thetool.everything.features.sequences

import kotlinx.coroutines.CoroutineScope

/** Creates a tag, merges it into [store], then attaches it to a sequence. */
internal suspend fun createTagAndAdd(
    name: String,
    store: SeqListStore,
    scope: CoroutineScope,
    seqId: String,
) {
    // Any failure, whether creating, merging or attaching, is reported through the same toast.
    try {
        val tag = SeqService.createTag(name)
        // The new tag joins the loaded tag list before being attached; with no data loaded, this
        // step is skipped.
        store.data?.let { data -> store.data = data.copy(tags = data.tags + tag) }
        store.addTag(scope, seqId, tag)
    } catch (e: Exception) {
        SeqToasts.error(e, "Failed to create tag")
    }
}
