package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

// The loaders the integrations and calls panels call after each change. Each reads its panel's
// status from the product API into the panel's states; a failed read leaves an empty state.

/** The list a response holds: under [key], or the response itself when it is an array. */
internal fun listIn(res: SJ?, key: String): List<SJ> = res?.get(key)?.array?.ifEmpty { null } ?: res?.array ?: emptyList()

/** Call recordings. */
internal suspend fun load(recordings: MutableState<List<SJ>>, loading: MutableState<Boolean>) {
    loading.value = true
    recordings.value = listIn(SettingsHTTP.tryGet("/api/call-recordings"), "recordings")
    loading.value = false
}

/** Mercury's connection status. */
internal suspend fun loadMercury(status: MutableState<SJ?>) {
    status.value = SettingsHTTP.tryGet("/api/finance/mercury/status")
}

internal suspend fun load(status: MutableState<SJ?>) = loadMercury(status)

/** PostHog's connection status and the group types of its project. */
@JvmName("loadPostHog")
internal suspend fun load(status: MutableState<SJ?>, groupTypes: MutableState<List<SJ>>) {
    val s = SettingsHTTP.tryGet("/api/posthog/status")
    status.value = s
    groupTypes.value = listIn(s, "groupTypes")
}

internal suspend fun loadGroupTypes(status: MutableState<SJ>, groupTypes: MutableState<List<SJ>>) {
    val s = SettingsHTTP.tryGet("/api/posthog/status") ?: SJ.NULL
    status.value = s
    groupTypes.value = listIn(s, "groupTypes")
}

/** Stripe's connection status ([empty] when not readable) and its webhook URL. */
internal suspend fun loadStripe(empty: SJ, status: MutableState<SJ>, webhook: MutableState<String>) {
    val s = SettingsHTTP.tryGet("/api/stripe/status")
    status.value = s ?: empty
    webhook.value = s?.get("webhookUrl")?.text ?: ""
}

/** The mail signatures of one mailbox, and when they were last synced from it. */
internal suspend fun load(
    provider: String,
    accountId: String,
    signatures: MutableState<List<SJ>>,
    synced: MutableState<String>,
    loaded: MutableState<Boolean>,
) {
    val q = "provider=${SettingsHTTP.q(provider)}&accountId=${SettingsHTTP.q(accountId)}"
    val res = loadMailSignatures(q) as? SJ
    signatures.value = listIn(res, "signatures")
    synced.value = res?.get("syncedAt")?.text ?: ""
    loaded.value = true
}
