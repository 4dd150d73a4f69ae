package company.thetool.everything.features.inbox

/** A single message shown in an inbox thread. */
data class InboxMessage(
    val id: String,
    /** Plain-text body. */
    val text: String,
    val isOutbound: Boolean,
    /** Server timestamp string, or null. */
    val sentAt: String? = null,
    val senderName: String? = null,
    /** Quoted text shown beneath the body, or null. */
    val quoted: String? = null,
    val signature: String? = null,
    val attachments: Int = 0,
    val pending: String? = null,
    /** HTML body, or null when there is none. */
    val html: String? = null,
    /** Sender's email address, or null. */
    val fromEmail: String? = null,
    /** Non-image files on the message. */
    val files: List<InboxMessageFile> = emptyList(),
    /** URL-backed images on the message, in order. */
    val media: List<InboxMessageMedia> = emptyList(),
    /** URL of the sender's avatar, or null. */
    val senderImage: String? = null,
    /** Earlier messages of the thread. */
    val earlier: List<QuotedMsg> = emptyList(),
    /** Messaging service name, or null. */
    val service: String? = null,
    /** Reactions on the message. */
    val reactions: List<InboxReaction> = emptyList(),
    /** Delivery/read state, or null. See [MessageReceipt]. */
    val receipt: MessageReceipt? = null,
    /** The message this one replies to, or null. */
    val replyTo: InboxReplyQuote? = null,
    /** Whether the message was edited. */
    val edited: Boolean = false,
    /** Whether the message was forwarded. */
    val forwarded: Boolean = false,
    /** Whether the message was deleted. */
    val deleted: Boolean = false,
    /** Per-message identifier, or null. */
    val guid: String? = null,
    /** External timestamp string, or null. */
    val externalTs: String? = null,
    /** Reply reference in wire form; empty when there is none. */
    val replyRef: Map<String, String> = emptyMap(),
) {
    /** True while the message is still being sent. */
    val inFlight: Boolean get() = pending == SENDING || pending == FROM_MAC

    /**
     * Status strings held in pending. They are matched by exact text, so rewording one changes
     * which messages count as in flight.
     */
    companion object {
        const val SENDING = "Sending"
        const val FROM_MAC = "Sending from your Mac"
        /**
         * QUEUED and FAILED leave inFlight false. Only SENDING and FROM_MAC count as still being
         * sent.
         */
        const val QUEUED = "Queued for your browser extension"
        const val FAILED = "Didn't send"
    }
}
