/*
 * Builds the settings mailbox list from the Gmail and Outlook status endpoints, and separately
 * refreshes one provider's panel state.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.loadMailboxes(
    mailboxes: MutableState<List<SettingsMailbox>>,
    selectedKey: MutableState<String>
) {
    // Both requests run concurrently in the receiver scope; a null response or missing field gives
    // that provider an empty list.
    val gmailDeferred = async { SettingsHTTP.tryGet("/api/gmail/status") }
    val outlookDeferred = async { SettingsHTTP.tryGet("/api/outlook/status") }

    val gmail = gmailDeferred.await()
        ?.get("ownAccounts")
        ?.getArray()
        ?.map { SettingsMailbox("gmail", it["id"].getStr(), it["email"].getStr()) }
        ?: emptyList()

    val outlook = outlookDeferred.await()
        ?.get("ownAccounts")
        ?.getArray()
        ?.map { SettingsMailbox("outlook", it["id"].getStr(), it["email"].getStr()) }
        ?: emptyList()

    // Gmail accounts come first, so the default selection is the first Gmail mailbox when one
    // exists.
    val combined = gmail + outlook
    mailboxes.value = combined
    // Only an empty selection is replaced, so an existing choice survives reloads; with no
    // mailboxes it stays empty.
    if (selectedKey.value.isEmpty()) {
        combined.firstOrNull()?.let { selectedKey.value = it.key }
    }
}

/** Reloads one provider's mailbox panel: its connection status and the mail preferences, then marks it loaded. */
internal suspend fun loadMailboxes(
    provider: MailProvider,
    status: MutableState<JsonNode?>,
    prefs: MutableState<JsonNode?>,
    loaded: MutableState<Boolean>,
) {
    status.value = mailboxStatus(provider)
    prefs.value = mailboxPreferences()
    // Set only after both values are assigned.
    loaded.value = true
}
