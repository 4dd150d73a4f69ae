package company.thetool.everything.features.docs

/**
 * Suspending wrapper that only calls toggleTemplate on the store.
 */
private suspend fun DocEditorStore.overflowToggleTemplate() {
    toggleTemplate()
}
