/*
 * Loads, creates, toggles and deletes Slack notification rules, writing results into Compose
 * MutableState holders. Rules and Slack channels come over HTTP, while internal community channels
 * come from a database query; loadSlackRules fetches all three concurrently. Creation and deletion
 * report outcomes through toasts, and deletion restores a caller-supplied snapshot when it fails.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState
import company.thetool.everything.data.Db
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun CoroutineScope.loadSlackRules(
    rules: MutableState<List<SJ>>,
    channels: MutableState<List<SJ>>,
    community: MutableState<List<SJ>>,
    loading: MutableState<Boolean>
) {
    // All three requests start at once, so the total wait is about the slowest one. Results are
    // awaited and applied in turn, and a null response becomes an empty list.
    val rulesD = async { fetchSlackRules() }
    val channelsD = async { fetchSlackChannels() }
    val communityD = async { fetchInternalChannels() }
    val rulesR = rulesD.await()
    rules.value = rulesR?.get("rules")?.getArray() ?: emptyList()
    val channelsR = channelsD.await()
    channels.value = channelsR?.get("channels")?.getArray() ?: emptyList()
    val communityR = communityD.await()
    community.value = communityR?.getArray() ?: emptyList()
    // Cleared only after all three lists are set.
    loading.value = false
}

suspend fun fetchSlackRules(): SJ? = SettingsHTTP.tryGet("/api/slack/notification-rules")

/** Internal community channels ordered by name; null if the query fails. */
suspend fun fetchInternalChannels(): SJ? = try {
    SettingsDB.json(
        Db.from("community_channels")
            .select("id, name").eq("scope", "internal").order("name")
    )
} catch (e: Throwable) {
    // Any Throwable yields null, which loadSlackRules turns into an empty community list.
    null
}

/** Create a rule. `newChannel` is `community:<id>` or `slack:<id>`. */
suspend fun createSlackRule(
    saving: MutableState<Boolean>,
    newChannel: MutableState<String>,
    newEvent: MutableState<String>,
    channels: MutableState<List<SJ>>,
    rules: MutableState<List<SJ>>
) {
    saving.value = true
    val isCommunity = newChannel.value.startsWith("community:")
    // Strips the prefix. For example, "slack:C42" becomes "C42" with isCommunity false.
    val id = newChannel.value.replace(Regex("^(community|slack):"), "")
    val body: Map<String, Any?>
    if (isCommunity) {
        body = mapOf("eventType" to newEvent.value, "communityChannelId" to id)
    } else {
        val ch = channels.value.firstOrNull { it["id"].getStr() == id }
        // Falls back to the id when the channel is not in the loaded list.
        val name = ch?.get("name")?.getText() ?: id
        body = mapOf("eventType" to newEvent.value, "channelId" to id, "channelName" to name)
    }
    try {
        val data = SettingsHTTP.post("/api/slack/notification-rules", body)
        // Only a response carrying a rule prepends it and clears the form. Otherwise nothing
        // changes and no toast appears.
        if (data["rule"].getExists()) {
            rules.value = listOf(data["rule"]) + rules.value
            newEvent.value = ""
            newChannel.value = ""
            SettingsToaster.success("Notification rule created")
        }
    } catch (e: Exception) {
        SettingsToaster.error("Failed to create rule")
    }
    // Reached after success or a caught exception, so saving is reset either way.
    saving.value = false
}

suspend fun setRuleActive(id: String, next: Boolean) {
    SettingsHTTP.probe("PATCH", "/api/slack/notification-rules", mapOf("id" to id, "isActive" to next))
}

suspend fun deleteSlackRule(id: String, before: List<SJ>, rules: MutableState<List<SJ>>) {
    try {
        SettingsHTTP.delete("/api/slack/notification-rules", mapOf("id" to id))
        SettingsToaster.success("Rule deleted")
    } catch (e: Exception) {
        // Puts back the list snapshot the caller passed in.
        rules.value = before
        SettingsToaster.error("Could not delete rule")
    }
}
