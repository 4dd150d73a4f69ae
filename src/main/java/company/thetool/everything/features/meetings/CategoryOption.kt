package company.thetool.everything.features.meetings

/** A category as the app understands it: a [value] key + a colour + a name. */
data class CategoryOption(
    val id: String,
    val value: String,
    val label: String,
    val color: String,
)
