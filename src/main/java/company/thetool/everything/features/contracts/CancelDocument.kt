package company.thetool.everything.features.contracts

// Marks the document as cancelled instead of deleting it, then reloads the list.
internal suspend fun ContractsListStore.cancelDocument(id: String) {
    try {
        CAPI.update("documents", id, mapOf("status" to "cancelled"))
        CToasts.show("Document cancelled - signing links are now inactive")
        // Reload runs only after the update succeeds; a failed update leaves the list unchanged.
        load()
    } catch (e: Exception) {
        CToasts.show("Failed to cancel document", true)
    }
}
