package company.thetool.everything.features.inbox

/** One tab in the unified inbox. */
enum class InboxTab(val raw: String, val title: String) {
    Feed("feed", "All"),
    Inbox("inbox", "Email"),
    Linkedin("linkedin", "LinkedIn"),
    X("x", "X"),
    Reddit("reddit", "Reddit"),
    Slack("slack", "Slack"),
    Whatsapp("whatsapp", "WhatsApp"),
    Messages("messages", "iMessage/SMS"),
    Chat("chat", "Chat"),
    People("people", "People"),
    Companies("companies", "Companies");

    /** Channel string the feed/sync uses, or null for tabs without a single channel. */
    val feedChannel: String?
        get() = when (this) {
            // Feed, People and Companies have no single channel.
            Feed -> null
            // The channel name differs from raw here.
            Inbox -> "email"
            People, Companies -> null
            else -> raw
        }

    /**
     * Feed counts as a feed tab too.
     */
    val isFeed: Boolean get() = this != People && this != Companies

    companion object {
        /**
         * Unknown or null input gives null.
         */
        fun of(raw: String?) = entries.firstOrNull { it.raw == raw }
    }
}
