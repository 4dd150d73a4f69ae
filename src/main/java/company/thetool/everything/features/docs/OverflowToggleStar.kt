package company.thetool.everything.features.docs

/**
 * Suspending wrapper that only calls toggleStar on the store.
 */
private suspend fun DocEditorStore.overflowToggleStar() {
    toggleStar()
}
