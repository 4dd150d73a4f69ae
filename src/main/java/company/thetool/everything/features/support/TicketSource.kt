package company.thetool.everything.features.support

/** Where a ticket came from. */
object TicketSource {
    /** Human label for a ticket [source] kind. */
    fun label(source: String): String = when (source) {
        "chat" -> "Chat"
        "email" -> "Email"
        else -> "Created manually"
    }
}
