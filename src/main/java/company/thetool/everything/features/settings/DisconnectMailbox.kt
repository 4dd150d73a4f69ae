/*
 * Disconnects one mailbox of a provider and reloads that provider's mailbox state, tracking the
 * pending row in disconnectingId.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

/**
 * POST `.../<provider>/disconnect` with the mailbox's `accountId` when
 * there are multiple of the same provider, or none at all when there's
 * only one.
 */
internal suspend fun disconnectMailbox(
    own: List<MailAccount>,
    acct: MailAccount,
    provider: MailProvider,
    disconnectingId: MutableState<String?>,
    status: MutableState<JsonNode?>,
    prefs: MutableState<JsonNode?>,
    loaded: MutableState<Boolean>,
) {
    // With two or more accounts, the chosen acct.id is sent and tracked. With one account, no id
    // is sent and the pending marker becomes the literal all.
    val accountId = if (own.size > 1) acct.id else null
    disconnectingId.value = accountId ?: "all"
    try {
        val path = if (provider == MailProvider.Gmail) "/api/gmail/disconnect" else "/api/outlook/disconnect"
        SettingsHTTP.post(path, if (accountId == null) emptyMap() else mapOf("accountId" to accountId))
        loadMailboxes(provider, status, prefs, loaded)
        SettingsToaster.success(
            if (provider == MailProvider.Gmail) "Gmail mailbox disconnected" else "Outlook mailbox disconnected",
        )
    } catch (e: Exception) {
        // The exception is passed to the error toast along with the provider-specific message.
        SettingsToaster.error(
            e,
            if (provider == MailProvider.Gmail) "Failed to disconnect Gmail" else "Failed to disconnect Outlook",
        )
    }
    // Cleared after either outcome so no row stays pending.
    disconnectingId.value = null
}
