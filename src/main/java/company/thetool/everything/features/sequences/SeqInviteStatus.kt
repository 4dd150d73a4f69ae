package company.thetool.everything.features.sequences

/** Connection-invite budget. */
data class SeqInviteStatus(
    val pausedUntil: String?,
    val reason: String?,
    val sentLast24h: Int,
    val sentLast7d: Int,
    val dailyCap: Int,
    val weeklyCap: Int,
)
