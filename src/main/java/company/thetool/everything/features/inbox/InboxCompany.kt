package company.thetool.everything.features.inbox

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One row in the Inbox list — a company with its latest conversation summary. */
@Serializable
data class InboxCompany(
    val id: String,
    val name: String? = null,
    val domain: String? = null,
    @SerialName("logo_url") val logoUrl: String? = null,
    @SerialName("last_channel") val lastChannel: String? = null,
    @SerialName("last_snippet") val lastSnippet: String? = null,
    @SerialName("last_message_at") val lastMessageAt: String? = null,
    @SerialName("status_id") val statusId: String? = null,
)
