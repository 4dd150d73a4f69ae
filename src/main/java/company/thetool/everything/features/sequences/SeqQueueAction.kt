package company.thetool.everything.features.sequences

/** A scheduled action in the send queue. */
internal data class SeqQueueAction(
    val id: String,
    val actionType: String?,
    val status: String?,
    val scheduledAfter: String?,
    val contact: SeqContactRef?,
)
