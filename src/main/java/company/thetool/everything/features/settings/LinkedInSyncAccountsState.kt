package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

// The LinkedIn view's sync-accounts state: who may sync messages.

internal fun setLinkedInAdding(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setLinkedInRemovingId(state: MutableState<String?>, value: String?) {
    state.value = value
}

/** An allowed account's name: its label, else its public profile name, else "This account". */
internal fun linkedInDisplayName(a: SJ): String = a["label"].text ?: a["vanity"].text ?: "This account"

/** Reloads the accounts allowed to sync messages; a failure reaches the caller. */
internal suspend fun refetchLinkedInSyncAccounts(accounts: MutableState<List<SJ>?>) {
    accounts.value = SettingsHTTP.get("/api/linkedin/messaging/sync-account")["accounts"].array
}
