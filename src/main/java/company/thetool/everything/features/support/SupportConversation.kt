/*
 * Holds one support conversation as immutable values, which from builds out of an SJ read by
 * snake_case keys.
 */
package company.thetool.everything.features.support

import company.thetool.everything.features.settings.SJ

data class SupportConversation(
    val id: String,
    val channel: String,
    val conversationRef: String,
    val name: String,
    val imageUrl: String?,
    val snippet: String?,
    val lastMessageAt: String?,
    val isRead: Boolean,
    val unread: Int,
) {
    companion object {
        /**
         * Name tries contact_name, then company_name, then contact_subtitle, ending at "Unknown";
         * imageUrl tries three keys and may stay null; a missing is_read counts as read and a
         * missing unread_count as 0.
         */
        fun from(j: SJ) = SupportConversation(
            id = j["id"].idOr(),
            channel = j["channel"].str,
            conversationRef = j["conversation_ref"].str,
            name = j["contact_name"].text ?: j["company_name"].text ?: j["contact_subtitle"].text ?: "Unknown",
            imageUrl = j["contact_image_url"].text ?: j["sender_logo_url"].text ?: j["company_logo_url"].text,
            snippet = j["snippet"].text,
            lastMessageAt = j["last_message_at"].text,
            isRead = j["is_read"].bool ?: true,
            unread = j["unread_count"].int ?: 0,
        )
    }
}
