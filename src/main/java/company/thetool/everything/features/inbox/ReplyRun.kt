package company.thetool.everything.features.inbox

/**
 * Where this message sits in a run of consecutive replies to the same target from the same
 * sender. Only the first bubble of a run shows the quote card.
 */
enum class ReplyRun {
    Solo, Start, Middle, End;

    val showsQuote get() = this == Solo || this == Start

    companion object {
        /** The run position for every row (null: it isn't a reply, or the channel doesn't group). */
        fun positions(
            list: List<InboxMessage>,
            channel: InboxChannel,
            breakBefore: (Int) -> Boolean,
        ): List<ReplyRun?> {
            val out = MutableList<ReplyRun?>(list.size) { null }
            // Channels outside this set get all nulls, so their replies never group and each one
            // keeps its own quote card.
            if (channel !in setOf(
                    InboxChannel.Imessage, InboxChannel.Messages, InboxChannel.Sms,
                    InboxChannel.Whatsapp, InboxChannel.Slack, InboxChannel.Chat,
                )
            ) return out

            /** The quoted message's id, or its name and text when the quote carries no id. */
            fun target(m: InboxMessage): String? =
                m.replyTo?.let { it.targetId ?: "${it.name}|${it.text}" }

            fun sender(m: InboxMessage): String = "${m.isOutbound}|${m.senderName ?: ""}"

            // Joining needs the same target and the same sender, with no break before this row.
            // Outbound is part of the sender key, so a shared name on both sides never joins.
            fun joinsPrevious(i: Int) = i > 0 && !breakBefore(i) && target(list[i]) != null &&
                target(list[i - 1]) == target(list[i]) &&
                sender(list[i - 1]) == sender(list[i])

            for (i in list.indices) {
                if (target(list[i]) == null) continue
                val cont = joinsPrevious(i)
                // Looking one row ahead picks between the labels: three joined replies come out
                // Start, Middle, End, and a lone reply comes out Solo.
                val next = if (i + 1 < list.size) joinsPrevious(i + 1) else false
                out[i] = when {
                    cont -> if (next) Middle else End
                    next -> Start
                    else -> Solo
                }
            }
            return out
        }

        /** Messages a reply can resolve to, keyed by every non-empty id they carry. */
        fun originals(list: List<InboxMessage>): Map<String, InboxMessage> {
            val out = LinkedHashMap<String, InboxMessage>()
            for (m in list) {
                // When two messages share a key, the later one wins.
                listOfNotNull(m.id, m.guid, m.externalTs, m.replyRef["whatsappId"])
                    .filter { it.isNotEmpty() }.forEach { out[it] = m }
            }
            return out
        }
    }
}
