package company.thetool.everything.features.deals

/**
 * Reloads the deals store.
 */
internal suspend fun loadSavedDeals() {
    // Nothing is caught here, so errors from DealsStore.load reach the caller.
    DealsStore.load()
}
