package company.thetool.everything.features.sequences

/**
 * Reloads the sequence list through [store].
 */
internal suspend fun loadSequences(store: SeqListStore) {
    // Suspends until the store's load returns, and any exception reaches the caller.
    store.load()
}
