/*
 * Holds the observable state of the website chat settings screen and the server calls that fill
 * and change it. load starts four requests at once and applies each result on its own, so one
 * failing section leaves the others filled. Edits change local state first: patch keeps a backup
 * to restore, while channel edits re-fetch the list when the request fails. The saving flag
 * brackets patch and rotateKey, and uploadCustomIcon sends the uploaded URL through patch.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import company.thetool.everything.ui.kit.Haptic
import java.net.URLEncoder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

/** Website chat settings model - everything loads in parallel, each section tolerant of failure. */
class WCModel {
    /**
     * Null until a load finds settings; patch returns at once while it is null.
     */
    var settings by mutableStateOf<SJ?>(null)
    var saving by mutableStateOf(false)
    var slackConnected by mutableStateOf(false)
    var members by mutableStateOf(emptyList<WCMember>())
    /**
     * Null means not fetched yet, so a failed fetch leaves it null and a later call retries, while
     * a successful list is kept and never re-fetched.
     */
    var slackChannels by mutableStateOf<List<WCSlackChannel>?>(null)
    var slackChannelsLoading by mutableStateOf(false)
    /**
     * While null, patchChannel and deleteChannel change nothing locally, and createChannel starts
     * from an empty list.
     */
    var chatChannels by mutableStateOf<List<SJ>?>(null)
    /** The Slack channel list for screens that collect it; [loadChannels] fills it. */
    val channels = MutableStateFlow<List<WCSlackChannel>?>(null)

    suspend fun load() {
        coroutineScope {
            val settingsRequest = async { fetchWebsiteChatSettings() }
            // runCatching turns a failed status or members request into a Failure value, so it
            // cannot cancel the sibling requests in this scope.
            val slackRequest = async { runCatching { SettingsHTTP.get("/api/slack/status") } }
            val membersRequest = async { runCatching { SettingsHTTP.get("/api/slack/members") } }
            val chatRequest = async { loadChatChannelsStep() }

            // A response without a settings node counts as a failure: the toast shows and any
            // previous settings stay.
            val loadedSettings = settingsRequest.await()?.get("settings")?.takeIf { it.exists }
            if (loadedSettings != null) settings = loadedSettings else SettingsToaster.error("Failed to load chat settings")
            // A failed request or a missing connected field reads as not connected.
            slackConnected = slackRequest.await().getOrNull()?.get("connected")?.isTrue ?: false
            val membersArray: List<SJ> = membersRequest.await().getOrNull()?.get("members")?.array ?: emptyList()
            // Entries with no profile or no user_id are dropped; the name falls back from
            // full_name to email to "Unknown".
            members = membersArray.mapNotNull { node ->
                val profile = node.get("profile")
                val userId = node.get("user_id").text
                if (!profile.exists || userId == null) return@mapNotNull null
                val fullName = profile.get("full_name").text ?: profile.get("email").text ?: "Unknown"
                WCMember(userId, fullName, profile.get("avatar_url").text)
            }
            // Awaited so load returns only after the chat channel step has finished.
            chatRequest.await()
        }
    }

    suspend fun reloadSlackStatus() {
        // Any missing link in the chain, including a null response, reads as not connected.
        slackConnected = (SettingsHTTP.tryGet("/api/slack/status")?.get("connected")?.isTrue) ?: false
    }

    /** Channels are always fetched from the server; a failed fetch leaves an empty list. */
    suspend fun loadChatChannels() {
        // The empty list on failure is non-null, so later channel edits still work on it.
        chatChannels = try {
            SettingsHTTP.get("/api/website-chat/channels").get("channels").array
        } catch (e: Exception) {
            SettingsToaster.error("Failed to load channels")
            emptyList()
        }
    }

    suspend fun loadSlackChannels() {
        // Skips the request while one is running or after a list has been stored.
        if (slackChannels != null || slackChannelsLoading) return
        slackChannelsLoading = true
        try {
            // Only entries whose type is "channel" are kept: three entries where one has another
            // type give two channels.
            slackChannels = SettingsHTTP.get("/api/slack/channels").get("channels")
                .array.filter { it.get("type").string == "channel" }
                .map { WCSlackChannel(it.get("id").str, it.get("name").str, it.get("isPrivate").isTrue) }
        } catch (e: Exception) {
            SettingsToaster.error("Failed to load Slack channels")
        }
        // Reached after success and after a caught failure alike, which lets a later call retry.
        slackChannelsLoading = false
    }

    /** Optimistic local merge, then server truth. Rolls back the whole settings object on failure. */
    suspend fun patch(updates: Map<String, Any?>) {
        // The pre-merge object is kept as the rollback target.
        val backup = settings ?: return
        settings = backup.merging(updates)
        saving = true
        try {
            val response = SettingsHTTP.patch("/api/website-chat/settings", updates)
            // The merged local copy stays when the response carries no settings.
            if (response.get("settings").exists) settings = response.get("settings")
            // Diagnostic only - reports the bot's auto-join outcome for a picked Slack channel.
            if (!(updates["slack_channel_id"] as? String).isNullOrEmpty()) {
                surfaceSlackJoin(response.get("slackJoin"))
            }
        } catch (e: Exception) {
            settings = backup
            SettingsToaster.error(e, "Save failed")
        }
        saving = false
    }

    /** Slack outcome of an auto-join as a toast - only runs when a Slack channel was picked. */
    private fun surfaceSlackJoin(join: SJ) {
        // No slackJoin node in the response means no toast.
        if (!join.exists) return
        if (join.get("ok").isTrue) {
            SettingsToaster.success("Bot added to the Slack channel")
            return
        }
        val error = join.get("error").string
        // A missing error code takes the last branch and shows as "unknown".
        val message = when (error) {
            "restricted_action", "is_private", "channel_not_found" ->
                "Private channel - Slack requires a manual invite. Run /invite @<bot> inside the channel and you’re set."
            "missing_scope", "not_allowed_token_type" ->
                "Bot is missing the channels:join scope. Add chat:write.public OR channels:join in your Slack app, reinstall, then try again. Or just /invite @<bot> in the channel for now."
            "is_archived" -> "That channel is archived - pick a different one."
            else -> "Couldn’t auto-add the bot (${error ?: "unknown"}). Run /invite @<bot> in the channel."
        }
        SettingsToaster.error(message)
    }

    suspend fun rotateKey() {
        saving = true
        try {
            val response = SettingsHTTP.post("/api/website-chat/settings", null)
            // The settings are replaced only when the response includes them; the success toast
            // shows either way.
            if (response.get("settings").exists) settings = response.get("settings")
            SettingsToaster.success("Embed key rotated")
        } catch (e: Exception) {
            SettingsToaster.error(e, "Failed to rotate key")
        }
        saving = false
    }

    suspend fun patchChannel(id: String, updates: Map<String, Any?>) {
        // Applied before the request; entries are matched by their id as a string.
        chatChannels = chatChannels?.map { if (it.get("id").string == id) it.merging(updates) else it }
        try {
            // The id entry is added last, so it overrides any "id" key in updates.
            SettingsHTTP.patch("/api/website-chat/channels", updates + ("id" to id))
        } catch (e: Exception) {
            SettingsToaster.error("Failed to save channel")
            // The list is re-fetched from the server rather than rolled back locally.
            loadChatChannels()
        }
    }

    suspend fun createChannel(name: String, color: String): String? = try {
        val channel = SettingsHTTP.post("/api/website-chat/channels", mapOf("name" to name, "color" to color)).get("channel")
        // The new channel goes to the end of the list, and its id is returned; any failure returns
        // null.
        chatChannels = (chatChannels ?: emptyList()) + channel
        Haptic.success()
        channel.get("id").string
    } catch (e: Exception) {
        SettingsToaster.error(e, "Failed to create channel")
        null
    }

    suspend fun deleteChannel(id: String) {
        // The channel is removed locally before the request. On failure the whole list is
        // re-fetched instead of rolled back.
        chatChannels = chatChannels?.filterNot { it.get("id").string == id }
        Haptic.success()
        // The id is URL-encoded because it is sent as a query parameter.
        runCatching { SettingsHTTP.delete("/api/website-chat/channels?id=${URLEncoder.encode(id, "UTF-8")}") }.onFailure {
            // runCatching also catches cancellation, so it is rethrown here to keep coroutine
            // cancellation working.
            if (it is CancellationException) throw it
            SettingsToaster.error("Failed to delete channel")
            loadChatChannels()
        }
    }

    suspend fun uploadCustomIcon(png: ByteArray) {
        try {
            // A response without a url is made into a Failure so the catch below reports it like
            // any upload error.
            val url = SettingsHTTP.upload("/api/website-chat/upload", png, "icon.png", "image/png").get("url").text
                ?: throw SettingsHTTP.Failure(0, "Upload failed")
            val before = settings
            // patch shows its own error toasts for failed saves.
            patch(mapOf("bubble_custom_icon_url" to url, "bubble_icon" to "custom"))
            // patch leaves the same settings object in place when it returns early or rolls back.
            if (settings !== before) SettingsToaster.success("Custom icon uploaded")
        } catch (e: Exception) {
            SettingsToaster.error(e, "Upload failed")
        }
    }
}
