package company.thetool.everything.features.inbox

import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One row in the inbox. `channel` and `conversation_ref` identify which
 * conversation the row stands for.
 */
@Serializable
data class InboxConversation(
    val id: String = UUID.randomUUID().toString(),
    @SerialName("channel") val channelRaw: String = "unknown",
    @SerialName("contact_id") val contactId: String? = null,
    @SerialName("company_id") val companyId: String? = null,
    @SerialName("contact_name") val contactName: String? = null,
    @SerialName("contact_image_url") val contactImageUrl: String? = null,
    @SerialName("company_name") val companyName: String? = null,
    @SerialName("company_logo_url") val companyLogoUrl: String? = null,
    @SerialName("company_domain") val companyDomain: String? = null,
    val snippet: String? = null,
    @SerialName("is_read") val isRead: Boolean = true,
    @SerialName("unread_count") val unreadCount: Int? = null,
    @SerialName("last_message_at") val lastMessageAt: String? = null,
    @SerialName("conversation_ref") val conversationRefRaw: String? = null,
    @SerialName("status_id") val statusId: String? = null,
    @SerialName("is_starred") val isStarred: Boolean? = null,
    @SerialName("is_group") val isGroup: Boolean? = null,
    @SerialName("last_sender_is_outbound") val lastSenderIsOutbound: Boolean? = null,
    @SerialName("last_sender_user_id") val lastSenderUserId: String? = null,
    @SerialName("last_sender_name") val lastSenderName: String? = null,
    @SerialName("email_provider") val emailProvider: String? = null,
    @SerialName("contact_subtitle") val contactSubtitle: String? = null,
    @SerialName("contact_external_url") val contactExternalUrl: String? = null,
    @SerialName("sender_logo_url") val senderLogoUrl: String? = null,
    @SerialName("account_id") val accountId: String? = null,
    val tags: List<InboxTag>? = null,
    @SerialName("message_count") val messageCount: Int? = null,
    @SerialName("email_sender_label") val emailSenderLabel: String? = null,
    val people: List<InboxChipPerson>? = null,
    val companies: List<InboxChipCompany>? = null,
    val subject: String? = null,
    @SerialName("gmail_account_id") val gmailAccountId: String? = null,
    @SerialName("latest_sender_name") val latestSenderName: String? = null,
    @SerialName("message_ids") val messageIds: List<String>? = null,
) {
    val channel: InboxChannel get() = InboxChannel.of(channelRaw)
    val conversationRef: String get() = conversationRefRaw ?: id

    /** Contact name, else company name, else "Unknown". */
    val displayName: String get() = contactName?.takeIf { it.isNotEmpty() }
        ?: companyName?.takeIf { it.isNotEmpty() }
        ?: "Unknown"

    val isUnread: Boolean get() = !isRead || (unreadCount ?: 0) > 0

    /**
     * For outbound last messages: "You" unless the last sender is known to be someone
     * other than [me], in which case their first name (or "Teammate"). Null otherwise.
     */
    fun senderPrefix(me: String?): String? {
        if (lastSenderIsOutbound != true) return null
        val isMe = lastSenderUserId == null || me == null ||
            lastSenderUserId.equals(me, ignoreCase = true)
        if (isMe) return "You"
        val first = lastSenderName?.split(" ")?.firstOrNull()?.takeIf { it.isNotEmpty() }
        return first ?: "Teammate"
    }

    val actionChannel: String get() = channelRaw
}
