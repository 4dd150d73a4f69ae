/*
 * Builds a typed support ticket from a keyed SJ row, reading each field under its snake_case key.
 * Nested requester and company values are handed to TicketPerson.from and TicketCompanyRef.from,
 * and numberLabel is derived from ticketNumber, so a ticket_number of 42 shows as "#42".
 */
package company.thetool.everything.features.support

import company.thetool.everything.features.settings.SJ

/** Typed view of one support ticket row. */
data class TicketRecord(
    val id: String,
    val ticketNumber: Int?,
    val subject: String,
    val description: String?,
    val stage: String,
    val priority: String,
    val source: String,
    val categoryId: String?,
    val assigneeUserId: String?,
    val conversationId: String?,
    val requesterContactId: String?,
    val companyId: String?,
    val emailProvider: String?,
    val emailThreadId: String?,
    val requesterEmail: String?,
    val requesterName: String?,
    val slaDueAt: String?,
    val lastActivityAt: String?,
    val createdAt: String,
    val requester: TicketPerson?,
    val company: TicketCompanyRef?,
) {
    /** The ticket number formatted as `#42`, or null when there is none. */
    val numberLabel: String? get() = ticketNumber?.let { "#$it" }

    /**
     * The companion holds the only factory shown, so a TicketRecord is built from an SJ row only
     * through from.
     */
    companion object {
        /**
         * Reads id through idOr and subject, stage and createdAt through str. Priority falls back
         * to "medium" and source to "manual" when their string accessor yields null. Every other
         * optional field uses text.
         */
        fun from(j: SJ) = TicketRecord(
            id = idOr(j["id"]),
            ticketNumber = j["ticket_number"].int,
            subject = j["subject"].str,
            description = j["description"].string,
            stage = j["stage"].str,
            priority = j["priority"].string ?: "medium",
            source = j["source"].string ?: "manual",
            categoryId = j["category_id"].text,
            assigneeUserId = j["assignee_user_id"].text,
            conversationId = j["conversation_id"].text,
            requesterContactId = j["requester_contact_id"].text,
            companyId = j["company_id"].text,
            emailProvider = j["email_provider"].text,
            emailThreadId = j["email_thread_id"].text,
            requesterEmail = j["requester_email"].text,
            requesterName = j["requester_name"].text,
            slaDueAt = j["sla_due_at"].text,
            lastActivityAt = j["last_activity_at"].text,
            createdAt = j["created_at"].str,
            requester = TicketPerson.from(j["requester"]),
            company = TicketCompanyRef.from(j["company"]),
        )
    }
}
