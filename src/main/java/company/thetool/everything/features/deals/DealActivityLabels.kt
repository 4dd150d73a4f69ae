/*
 * Turns activity event keys, audit-log actions and snake_case field keys into display text for the
 * deal timeline. Each function looks the key up in a fixed table first and, when the key is
 * absent, derives a label by swapping underscores for spaces. The field and audit fallbacks also
 * capitalise each word, while the event-label fallback keeps the key's own casing. Nothing is
 * shared between calls, so the functions can be called in any order.
 */
package company.thetool.everything.features.deals

/** Event-key → human label tables for the deal activity timeline. */
object DealActivityLabels {

    /**
     * Lookups here need an exact key match, so a key that differs only in case is not found and
     * takes the fallback in label.
     */
    private val actions = mapOf(
        "record_created" to "Record created",
        "field_updated" to "Field updated",
        "document_linked" to "Document linked",
        "document_sent" to "Document sent",
        "document_signed" to "Document signed",
        "document_completed" to "Document completed",
        "document_viewed" to "Document viewed",
        "document_downloaded" to "Downloaded document",
        "document_cancelled" to "Document cancelled",
        "email_verified" to "Email verified",
        "email_enriched" to "Email enriched",
        "linkedin_enriched" to "LinkedIn data enriched",
        "status_changed" to "Status changed",
        "company_linked" to "Company linked",
        "assigned_to_changed" to "Assigned to changed",
        "note_updated" to "Notes updated",
        "custom_field_updated" to "Custom field updated",
        "task_assigned" to "Task assigned",
        "task_completed" to "Task completed",
        "task_auto_completed" to "Task cleared by reply",
        "email_sent" to "Email sent",
        "email_received" to "Email received",
        "scheduled_email_sent" to "Scheduled email sent",
        "linkedin_message_sent" to "LinkedIn message sent",
        "linkedin_connect_sent" to "Connection request sent",
        "linkedin_connect_accepted" to "Connection accepted",
        "whatsapp_sent" to "WhatsApp message sent",
        "sms_sent" to "SMS sent",
        "call_initiated" to "Call initiated",
        "call_completed" to "Call completed",
        "sequence_enrolled" to "Added to sequence",
        "sequence_step_executed" to "Sequence step executed",
        "sequence_completed" to "Sequence completed",
        "meeting_booked" to "Meeting booked",
        "plan_created" to "Plan created",
        "plan_status_changed" to "Plan status changed",
        "plan_invited" to "Invite sent",
        "plan_viewed" to "Viewed plan",
        "plan_revisited" to "Revisited plan",
        "stage_created" to "Stage added",
        "stage_updated" to "Stage updated",
        "stage_deleted" to "Stage removed",
        "step_created" to "Step added",
        "step_updated" to "Step updated",
        "step_deleted" to "Step removed",
        "task_created" to "Task added",
        "task_updated" to "Task updated",
        "task_deleted" to "Task removed",
        "asset_added" to "Asset added",
        "asset_removed" to "Asset removed",
        "website_visit" to "Visited website",
        "website_identified" to "Identified on website",
    )

    /**
     * An unknown key stays lower-case, for example "deal_won" becomes "deal won", unlike the
     * title-cased fallbacks of audit and field.
     */
    fun label(action: String): String =
        actions[action] ?: action.replace('_', ' ')

    /** Audit-log action → title-cased past tense. */
    fun audit(action: String): String = when (action) {
        "status_changed" -> "Changed status"
        "updated" -> "Updated"
        "created" -> "Created"
        "deleted" -> "Deleted"
        else -> action.replace('_', ' ').split(' ').joinToString(" ") {
            // Only each word's first character is upper-cased and the rest are kept, so
            // "re_OPENED" gives "Re OPENED". A double underscore leaves an empty piece, which
            // gives a double space.
            it.replaceFirstChar { c -> c.uppercase() }
        }
    }

    /** Snake_case field key → nice label, for the field-update events. */
    fun field(f: String): String {
        // The table is built again on every call. The keys listed here get short labels that
        // differ from the derived form, such as "next_step" → "Next action".
        val named = mapOf(
            "expected_close_date" to "Close date",
            "billing_cycle" to "Billing cycle",
            "user_count" to "Users",
            "contract_length" to "Contract length",
            "contract_length_unit" to "Contract unit",
            "auto_renewal" to "Auto-renewal",
            "discount_type" to "Discount type",
            "discount_value" to "Discount",
            "next_step" to "Next action",
            "referred_by" to "Referred by",
            "start_date" to "Start date",
            "closed_at" to "Closed at",
        )
        // The elvis operator binds looser than the call chain, so a mapped label is returned
        // unchanged. Only the fallback is split and capitalised, for example "renewal_notice_days"
        // → "Renewal Notice Days".
        return named[f] ?: f.replace('_', ' ')
            .split(' ').joinToString(" ") { it.replaceFirstChar { c -> c.uppercase() } }
    }
}
