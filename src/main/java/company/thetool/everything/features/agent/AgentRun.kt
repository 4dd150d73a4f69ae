package company.thetool.everything.features.agent

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One agent turn: a `claude_runs` row. Only id is required, so partial selects
 * (such as the live-run check's few columns) still decode.
 */
@Serializable
data class AgentRun(
    val id: String,
    @SerialName("chat_id") val chatId: String = "",
    @SerialName("user_message") val userMessage: String = "",
    val agent: String? = null,
    val status: String = "pending",
    @SerialName("attachment_paths") val attachmentPaths: List<String>? = null,
    val model: String? = null,
    val effort: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("mentions") val pickedMentions: List<AgentRunMention>? = null,
    @SerialName("stop_reason") val stopReason: String? = null,
    @SerialName("finished_at") val finishedAt: String? = null,
    val error: String? = null,
    @SerialName("error_code") val errorCode: String? = null,
    @SerialName("partial_text") val partialText: String? = null,
    @SerialName("partial_thinking") val partialThinking: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("heartbeat_at") val heartbeatAt: String? = null,
    @SerialName("claimed_at") val claimedAt: String? = null,
) {
    /** The user's prompt as shown in the bubble. */
    val prompt: String get() = userMessage
    val mentions: List<AgentRunMention>? get() = pickedMentions

    /** Runs started by the agent itself carry no prompt. */
    val isProactive: Boolean get() = userMessage.isBlank()

    /** The status says the run is still going. */
    val hasLiveStatus: Boolean get() = status in liveStatuses

    /** Live status, and its clock (expires_at) has not run out at [now]. */
    fun isLive(now: Instant = Instant.now()): Boolean {
        if (!hasLiveStatus) return false
        val expires = AgentTime.parse(expiresAt) ?: return true
        return now.isBefore(expires)
    }

    companion object {
        val liveStatuses = listOf("pending", "claimed", "running")
    }
}

/** One conversation: a `claude_chats` row. */
@Serializable
data class AgentChat(
    val id: String,
    val title: String? = null,
    val agent: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
    @SerialName("last_activity_at") val lastActivityAt: String? = null,
)
