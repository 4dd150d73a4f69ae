package company.thetool.everything.features.inbox

import company.thetool.everything.data.Dates
import java.time.Instant

/** Derives the receipt label shown under a conversation's newest qualifying outbound message. */
object MessageReceipts {
    /**
     * The id of the newest outbound message carrying a receipt and its label
     * ("Read 12:30" / "Delivered 12:30" / "Seen 12:30"), or null. Only the Imessage, Messages and
     * LinkedIn channels produce a label.
     *
     * Pending (sending, failed) bubbles are skipped: they are the client's own unacknowledged
     * messages, so no receipt hangs off one.
     */
    fun label(
        messages: List<InboxMessage>,
        channel: InboxChannel,
        linkedInSeenAt: Instant?,
    ): Pair<String, String>? { return when (channel) {
        InboxChannel.Imessage, InboxChannel.Messages -> {
            // Only the last settled outbound message is checked; if it lacks a receipt, earlier
            // receipts never show.
            val anchor = messages.lastOrNull {
                it.isOutbound && it.pending == null
            } ?: return null
            // SMS and RCS messages carry no receipt.
            if (anchor.service?.lowercase() in listOf("sms", "rcs")) return null
            when (val r = anchor.receipt) {
                is MessageReceipt.Read -> anchor.id to (r.at?.let { time(it) }?.let { "Read $it" } ?: "Read")
                is MessageReceipt.Delivered -> anchor.id to (r.at?.let { time(it) }?.let { "Delivered $it" } ?: "Delivered")
                null -> null
            }
        }
        InboxChannel.Linkedin -> {
            // With no seen time, LinkedIn shows no marker at all.
            val seen = linkedInSeenAt ?: return null
            // The newest outbound message sent at or before the seen time anchors the marker; a
            // send time that can't be parsed never counts as seen.
            val anchor = messages
                .filter {
                    it.isOutbound && it.pending == null &&
                        (Dates.parse(it.sentAt) ?: Instant.MAX) <= seen
                }
                .lastOrNull() ?: return null
            // The label shows the seen time, not the anchor's send time.
            anchor.id to "Seen ${Dates.time(seen)}"
        }
        else -> null
    } }

    /**
     * An unparseable timestamp yields null, so the label falls back to a bare "Read" or
     * "Delivered".
     */
    private fun time(iso: String): String? = Dates.parse(iso)?.let(Dates::time)
}
