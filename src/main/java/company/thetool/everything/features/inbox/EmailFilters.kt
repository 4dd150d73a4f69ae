package company.thetool.everything.features.inbox

/**
 * All defaults give the personal scope, INBOX label, every direction, no account, no search text
 * and no record.
 */
data class EmailFilters(
    val scope: String = "personal",
    val label: String = "INBOX",
    val unread: Boolean = false,
    val direction: String = "all",
    val accountId: String? = null,
    val search: String = "",
    /** Optional narrowing of the list to a single record. */
    val record: EmailRecordFilter? = null,
)
