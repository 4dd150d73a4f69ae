package company.thetool.everything.features.inbox

/**
 * A quote of the message being replied to.
 */
data class InboxReplyQuote(
    val name: String,
    val text: String,
    /** Id of the replied-to item, if any. */
    val targetId: String? = null,
    val isOutbound: Boolean = false,
    val thumb: String? = null,
)
