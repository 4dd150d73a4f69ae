package company.thetool.everything.features.sequences

/** One "send as" alias. */
data class SeqSendAsAlias(
    val email: String,
    val name: String?,
    val isPrimary: Boolean,
)
