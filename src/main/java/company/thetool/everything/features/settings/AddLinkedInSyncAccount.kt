package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState
import company.thetool.everything.linkedin.LinkedInVoyager

// Registers the current account for message syncing; on success shows a toast and
// refetches the list, on failure shows an error toast. The adding flag is set
// while the request runs. An empty name is sent as no label and shown as
// "This account".
internal suspend fun addLinkedInSyncAccount(
    current: LinkedInVoyager.Account,
    adding: MutableState<Boolean>,
    accounts: MutableState<List<SJ>?>,
) {
    // Set before the request so the button shows busy for its whole run.
    setLinkedInAdding(adding, true)
    try {
        val name = current.name
        SettingsHTTP.post(
            "/api/linkedin/messaging/sync-account",
            mapOf(
                "mailboxUrn" to current.mailboxUrn,
                "register" to true,
                "label" to name.ifEmpty { null },
                "vanity" to current.publicIdentifier,
            ),
        )
        // Uses the same empty-name fallback as the label, so the toast never shows a blank name.
        SettingsToaster.success("${if (name.isEmpty()) "This account" else name} can now sync messages")
        // A failing refetch is caught below and shows the "could not allow" toast, even after a
        // successful post.
        refetchLinkedInSyncAccounts(accounts)
    } catch (e: Exception) {
        SettingsToaster.error("Could not allow that account. Try again.")
    }
    // Reached on both paths because the catch handles every Exception.
    setLinkedInAdding(adding, false)
}
