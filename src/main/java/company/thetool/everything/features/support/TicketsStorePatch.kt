package company.thetool.everything.features.support

/** Sends the patch to the server and applies the returned ticket; reloads on failure. */
internal suspend fun ticketsStorePatch(id: String, fields: Map<String, Any?>) {
    try {
        val fixed = SupportService.patchTicket(id, fields)
        // A null response leaves the store as it is, with no reload.
        if (fixed != null) TicketsStore.replace(fixed)
    } catch (e: Exception) {
        SupportToasts.show("Failed to update ticket")
        // Reload so the store reflects server state after the failed patch.
        TicketsStore.load()
    }
}
