package company.thetool.everything.features.inbox

/**
 * A picked record to narrow the Inbox by: a tag, deal, company or contact.
 */
data class EmailRecordFilter(
    val kind: String,
    val id: String,
    val name: String,
) {
    /** Query parameter name for this record kind. */
    val param: String
        get() = when (kind) {
            "tag" -> "tag_id"
            "deal" -> "deal_id"
            "company" -> "company_id"
            "contact" -> "contact_id"
            else -> "status_id"
        }
}
