package company.thetool.everything.features.sequences

/** A connected account usable as a sender mailbox. */
data class SeqMailbox(
    val provider: String,
    val accountId: String,
    val email: String,
    val ownerName: String?,
)
