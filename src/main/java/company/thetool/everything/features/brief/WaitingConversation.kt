/*
 * Models one conversation for the brief feature, built from JSON by the companion parse method,
 * which reads each field by its snake_case key and fills defaults where a value is null.
 */
package company.thetool.everything.features.brief

import kotlinx.serialization.json.JsonElement

data class WaitingConversation(
    val id: String,
    val channel: String,
    val contactId: String?,
    val companyId: String?,
    val contactName: String?,
    val contactImageUrl: String?,
    val companyName: String?,
    val companyLogoUrl: String?,
    val companyDomain: String?,
    val snippet: String?,
    val isRead: Boolean,
    val unreadCount: Int,
    val lastMessageAt: String?,
    val conversationRef: String,
    val lastSenderIsOutbound: Boolean,
    val emailProvider: String?,
    val isGroup: Boolean,
) {
    /**
     * Prefers the contact name, then the company name, and gives "Unknown" when both are null.
     */
    val displayName: String get() = contactName ?: companyName ?: "Unknown"

    companion object {
        fun parse(j: JsonElement): WaitingConversation {
            // The id is required, so a null here throws NullPointerException; it is read first
            // because conversationRef falls back to it.
            val id = j.s("id")!!
            // A null is_read counts as read, and unread_count arrives as a Double that toInt
            // truncates, so 2.7 becomes 2.
            return WaitingConversation(
                id = id,
                channel = j.s("channel") ?: "email",
                contactId = j.s("contact_id"),
                companyId = j.s("company_id"),
                contactName = j.s("contact_name"),
                contactImageUrl = j.s("contact_image_url"),
                companyName = j.s("company_name"),
                companyLogoUrl = j.s("company_logo_url"),
                companyDomain = j.s("company_domain"),
                snippet = j.s("snippet"),
                isRead = j.b("is_read") ?: true,
                unreadCount = (j.d("unread_count") ?: 0.0).toInt(),
                lastMessageAt = j.s("last_message_at"),
                // Falls back to the conversation id when no ref is given.
                conversationRef = j.s("conversation_ref") ?: id,
                lastSenderIsOutbound = j.b("last_sender_is_outbound") ?: false,
                emailProvider = j.s("email_provider"),
                isGroup = j.b("is_group") ?: false,
            )
        }
    }
}
