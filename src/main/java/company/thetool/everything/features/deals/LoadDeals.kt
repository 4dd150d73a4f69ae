package company.thetool.everything.features.deals

/** Loads the deals into the store. */
internal suspend fun loadDeals(store: DealsStore) {
    // Anything store.load() throws reaches the caller; nothing here catches it.
    store.load()
}
