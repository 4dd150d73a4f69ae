/*
 * Turns raw snake_case action and field keys into display text: label covers activity actions from
 * a fixed table, while audit and field cover audit actions and field names. Every lookup falls
 * back to generic formatting instead of failing, so keys without an entry still render.
 */
package company.thetool.everything.features.support

/** Human activity + audit labels. */
object ActivityLabels {
    /**
     * Keys are the snake_case action codes. Only actions listed here get curated, capitalised
     * wording, and if a key were listed twice mapOf would keep the later pair.
     */
    private val actions: Map<String, String> = mapOf(
        "record_created" to "Record created", "field_updated" to "Field updated",
        "document_linked" to "Document linked", "document_sent" to "Document sent",
        "document_signed" to "Document signed", "document_completed" to "Document completed",
        "document_viewed" to "Document viewed", "document_downloaded" to "Downloaded document",
        "document_cancelled" to "Document cancelled",
        "email_verified" to "Email verified", "email_enriched" to "Email enriched",
        "linkedin_enriched" to "LinkedIn data enriched", "status_changed" to "Status changed",
        "company_linked" to "Company linked", "assigned_to_changed" to "Assigned to changed",
        "note_updated" to "Notes updated", "custom_field_updated" to "Custom field updated",
        "task_assigned" to "Task assigned", "task_completed" to "Task completed",
        "task_auto_completed" to "Task cleared by reply", "email_sent" to "Email sent",
        "email_received" to "Email received", "scheduled_email_sent" to "Scheduled email sent",
        "linkedin_message_sent" to "LinkedIn message sent", "linkedin_connect_sent" to "Connection request sent",
        "linkedin_connect_accepted" to "Connection accepted", "whatsapp_sent" to "WhatsApp message sent",
        "sms_sent" to "SMS sent", "call_initiated" to "Call initiated", "call_completed" to "Call completed",
        "sequence_enrolled" to "Added to sequence", "sequence_step_executed" to "Sequence step executed",
        "sequence_completed" to "Sequence completed", "meeting_booked" to "Meeting booked",
        "plan_created" to "Plan created", "plan_status_changed" to "Plan status changed",
        "plan_invited" to "Invite sent", "plan_viewed" to "Viewed plan", "plan_revisited" to "Revisited plan",
        "stage_created" to "Stage added", "stage_updated" to "Stage updated", "stage_deleted" to "Stage removed",
        "step_created" to "Step added", "step_updated" to "Step updated", "step_deleted" to "Step removed",
        "task_created" to "Task added", "task_updated" to "Task updated", "task_deleted" to "Task removed",
        "asset_added" to "Asset added", "asset_removed" to "Asset removed",
        "website_visit" to "Visited website", "website_identified" to "Identified on website",
    )

    /**
     * Unknown actions are never dropped. For example, 'lead_scored' has no entry, so it becomes
     * 'lead scored' and stays lowercase, while 'record_created' maps to 'Record created'.
     */
    fun label(action: String): String = actions[action] ?: action.replace("_", " ")

    /**
     * This is kept apart from label: 'status_changed' gives 'Changed status' here but 'Status
     * changed' from label. Only the four listed actions are fixed; any other, such as
     * 'document_sent', goes to SupportFormat.titled.
     */
    fun audit(action: String): String = when (action) {
        "status_changed" -> "Changed status"; "updated" -> "Updated"
        "created" -> "Created"; "deleted" -> "Deleted"
        else -> SupportFormat.titled(action)
    }

    /**
     * The map is rebuilt on every call. Known keys get friendlier names, so 'description' shows as
     * 'Summary' and 'sla_due_at' as 'SLA due'; any other key goes to SupportFormat.titled.
     */
    fun field(f: String): String = mapOf(
        "assignee_user_id" to "Owner", "category_id" to "Category", "sla_due_at" to "SLA due",
        "requester_contact_id" to "Requester", "company_id" to "Company", "description" to "Summary",
    )[f] ?: SupportFormat.titled(f)
}
