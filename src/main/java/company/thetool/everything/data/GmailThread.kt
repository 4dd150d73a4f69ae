/*
 * Models one mail thread decoded from JSON, with optional joined contact, company and status
 * records and a derived date string for list display.
 */
package company.thetool.everything.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GmailThread(
    val id: String,
    @SerialName("gmail_account_id") val gmailAccountId: String = "",
    @SerialName("thread_id") val threadId: String = "",
    val subject: String? = null,
    val snippet: String? = null,
    @SerialName("last_message_at") val lastMessageAt: String? = null,
    @SerialName("last_message_from_name") val lastMessageFromName: String? = null,
    @SerialName("last_message_from_email") val lastMessageFromEmail: String? = null,
    @SerialName("message_count") val messageCount: Int? = null,
    @SerialName("is_read") val isRead: Boolean? = null,
    @SerialName("is_starred") val isStarred: Boolean? = null,
    @SerialName("contact_id") val contactId: String? = null,
    @SerialName("company_id") val companyId: String? = null,
    @SerialName("status_id") val statusId: String? = null,
    @SerialName("is_internal") val isInternal: Boolean? = null,
    val contact: ThreadContactJoin? = null,
    val company: ThreadCompanyJoin? = null,
    val status: ThreadStatusJoin? = null,
) {
    /**
     * Has no backing field, so it is recomputed from lastMessageAt, which may be null, on every
     * read and is not serialized.
     */
    val displayDate: String get() = Dates.listDate(lastMessageAt)
}
