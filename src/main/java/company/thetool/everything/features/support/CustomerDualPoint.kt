package company.thetool.everything.features.support

/** Chart point carrying both a cumulative and an added value. */
data class CustomerDualPoint(
    val index: Int,
    val label: String,
    val cumulative: Double,
    val added: Double,
)
