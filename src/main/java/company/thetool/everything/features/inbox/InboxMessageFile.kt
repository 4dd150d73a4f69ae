package company.thetool.everything.features.inbox

/** A file attachment on a message. */
data class InboxMessageFile(
    val filename: String?,
    val mimeType: String?,
    val size: Long?,
    val contentId: String?,
)
