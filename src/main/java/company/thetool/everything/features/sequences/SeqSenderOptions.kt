package company.thetool.everything.features.sequences

/** Sender groups and mailboxes for the sender picker. */
data class SeqSenderOptions(
    val groups: List<SeqSenderGroup>,
    val mailboxes: List<SeqMailbox>,
)
