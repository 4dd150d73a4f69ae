package company.thetool.everything.features.sequences

/** Step number and day range of a sequence step. */
data class SeqTiming(
    val number: Int?,
    val day: Int,
    val dayMax: Int,
)
