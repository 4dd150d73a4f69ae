package company.thetool.everything.data

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A task row: an action item (send an email, make a call...) with optional
 * contact, company, deal and owner joins.
 */
@Serializable
data class RecordTask(
    val id: String,
    @SerialName("task_type") val taskType: String = "custom",
    val status: String = "",
    val title: String? = null,
    val description: String? = null,
    @SerialName("due_at") val dueAt: String? = null,
    @SerialName("completed_at") val completedAt: String? = null,
    @SerialName("contact_id") val contactId: String? = null,
    @SerialName("company_id") val companyId: String? = null,
    @SerialName("deal_id") val dealId: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    val contact: TaskContactJoin? = null,
    val company: TaskCompanyJoin? = null,
    val deal: TaskDealJoin? = null,
    val owner: TaskOwnerJoin? = null,
) {
    /** Human label for the task type; unknown types are title-cased from snake_case. */
    val taskTypeLabel: String
        get() = when (taskType) {
            "linkedin_connect" -> "LinkedIn Connect"
            "linkedin_message" -> "LinkedIn Message"
            "custom" -> "Custom"
            "call" -> "Call"
            "send_text" -> "Send Text"
            "reply_email" -> "Reply Email"
            "send_whatsapp" -> "WhatsApp"
            "follow_up" -> "Follow Up"
            "send_email" -> "Send Email"
            "linkedin_inmail" -> "LinkedIn InMail"
            else -> taskType.replace('_', ' ').split(' ')
                .joinToString(" ") { word -> word.replaceFirstChar { it.uppercase() } }
        }

    /** True when the task is due in the past and still open (not complete/skipped). */
    val isOverdue: Boolean
        get() {
            // Status matching is exact and case-sensitive, and only these two values close a task,
            // so any other status, including the empty default, is treated as open.
            if (status == "complete" || status == "skipped") return false
            // When no due instant comes back, for instance because dueAt is null, the task is
            // never overdue.
            val due = Dates.parse(dueAt) ?: return false
            // This reads the clock on every access, so the result can change between reads, and a
            // task due exactly now is not yet overdue.
            return due.isBefore(Instant.now())
        }
}
