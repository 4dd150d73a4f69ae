package company.thetool.everything.features.inbox

/** A URL-backed image on a message. */
data class InboxMessageMedia(
    val url: String,
    /** Kind of media entry. */
    val kind: String,
    val filename: String? = null,
)
