package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

// Saves the warmup form for the account, then reloads the warmup data.
internal suspend fun saveMailboxWarmup(
    rules: Map<String, Any>,
    provider: String,
    account: MailAccount,
    data: MutableState<JsonNode>,
    loading: MutableState<Boolean>,
) {
    try {
        // provider and account_id come last, so they override same-named keys in rules.
        val body = rules + mapOf("provider" to provider, "account_id" to account.id)
        SettingsHTTP.put("/api/mailbox-warmup", body)
    } catch (e: Exception) {
        SettingsToaster.error(e, "Could not save the warmup")
        // Stop here so a failed save never triggers the reload.
        return
    }
    try {
        loadMailboxWarmup(data, loading)
    } catch (e: Exception) {
        SettingsToaster.error(e, "The warmup was saved, but could not be reloaded")
    }
}

/** Reloads the warmup settings and state of every mailbox. */
internal suspend fun loadMailboxWarmup(data: MutableState<JsonNode>, loading: MutableState<Boolean>) {
    loading.value = true
    try {
        data.value = SettingsHTTP.get("/api/mailbox-warmup")
    } finally {
        loading.value = false
    }
}
