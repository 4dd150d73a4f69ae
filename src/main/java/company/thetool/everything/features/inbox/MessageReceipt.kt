package company.thetool.everything.features.inbox

// MessageReceipt: Messages-style delivery receipt for an outbound message, either "Delivered" or
// "Read". A message without a receipt has none at all and the UI shows nothing.
sealed class MessageReceipt {
    /** Timestamp of when this lifecycle step happened, if one was reported. */
    abstract val at: String?

    data class Delivered(override val at: String?) : MessageReceipt()
    data class Read(override val at: String?) : MessageReceipt()

    /**
     * Delivered and a missing receipt both count as unread; only Read is true.
     */
    val isRead: Boolean get() = this is Read
}
