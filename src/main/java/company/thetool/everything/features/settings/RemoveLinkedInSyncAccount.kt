package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

// Removes an account from message syncing; on success shows a toast and refetches
// the list, on failure shows an error toast. removingId marks the in-flight row
// and is cleared afterwards.
internal suspend fun removeLinkedInSyncAccount(
    a: SJ,
    removingId: MutableState<String?>,
    accounts: MutableState<List<SJ>?>,
) {
    // Marks this row before the request so it shows as busy while the delete runs.
    setLinkedInRemovingId(removingId, a["id"].str)
    try {
        SettingsHTTP.delete("/api/linkedin/messaging/sync-account", mapOf("id" to a["id"].str))
        SettingsToaster.success("${linkedInDisplayName(a)} removed from message syncing")
        // The refetch is inside the try, so a failed refetch also shows the removal error toast.
        refetchLinkedInSyncAccounts(accounts)
    } catch (e: Exception) {
        SettingsToaster.error("Could not remove that account. Try again.")
    }
    // Reached after success and after any caught Exception.
    setLinkedInRemovingId(removingId, null)
}
