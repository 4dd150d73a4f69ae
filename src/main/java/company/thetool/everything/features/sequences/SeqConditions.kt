/*
 * Holds the fixed lookup tables for building sequence conditions: condition kinds with labels and
 * a group name, contact field keys with display labels, and comparison operators. Each table is a
 * plain list, so its order stays as declared. Callers resolve a stored condition through find,
 * which scans all in order.
 */
package company.thetool.everything.features.sequences

/** The 13 condition types with human labels. */
object SeqConditions {
    /**
     * Thirteen entries, grouped by their last argument: Email, LinkedIn, X, WhatsApp, Status,
     * Fields and AI.
     */
    val all: List<SeqCondition> = listOf(
        SeqCondition("email_opened", "Email was opened", "Email Opened?", "Email"),
        SeqCondition("email_replied", "Email was replied to", "Email Replied?", "Email"),
        SeqCondition("email_bounced", "Email bounced", "Email Bounced?", "Email"),
        SeqCondition("linkedin_connected", "Already connected on LinkedIn", "Connected on LinkedIn?", "LinkedIn"),
        SeqCondition("linkedin_accepted", "LinkedIn connection accepted", "Connection Accepted?", "LinkedIn"),
        SeqCondition("linkedin_replied", "LinkedIn message replied", "LinkedIn Replied?", "LinkedIn"),
        SeqCondition("x_replied", "X DM replied", "X Replied?", "X"),
        SeqCondition("whatsapp_read", "WhatsApp message read", "WhatsApp Read?", "WhatsApp"),
        SeqCondition("whatsapp_replied", "WhatsApp message replied", "WhatsApp Replied?", "WhatsApp"),
        SeqCondition("contact_status_changed", "Contact status equals", "Contact Status?", "Status"),
        SeqCondition("company_status_changed", "Company status equals", "Company Status?", "Status"),
        SeqCondition("contact_field", "Contact field matches", "Field Check?", "Fields"),
        SeqCondition("ai_result", "AI step answered", "AI Said?", "AI"),
    )

    /**
     * Pairs of a snake_case field key and its display label.
     */
    val contactFields = listOf("name" to "Name", "first_name" to "First name", "last_name" to "Last name",
        "email" to "Email", "phone" to "Phone", "job_title" to "Job title", "status" to "Status",
        "persona" to "Persona", "department" to "Department", "location" to "Location",
        "linkedin_url" to "LinkedIn URL", "notes" to "Notes")

    /** The operator set (value, label, and whether a value field is needed). */
    val operators: List<Op> = listOf(
        Op("equals", "equals", true), Op("not_equals", "does not equal", true),
        Op("contains", "contains", true), Op("not_contains", "does not contain", true),
        Op("starts_with", "starts with", true), Op("ends_with", "ends with", true),
        Op("is_empty", "is empty", false), Op("is_not_empty", "is not empty", false),
        Op("greater_than", "is greater than", true), Op("less_than", "is less than", true),
        Op("is_true", "is true", false), Op("is_false", "is false", false),
        Op("in_list", "is any of (comma-separated)", true),
    )

    /**
     * needsValue is false for is_empty, is_not_empty, is_true and is_false, and true for the other
     * nine operators, which compare against a value.
     */
    data class Op(val value: String, val label: String, val needsValue: Boolean)

    /**
     * Returns the first entry whose value equals the argument, or null when none matches.
     */
    fun find(value: String?): SeqCondition? = all.find { it.value == value }
}
