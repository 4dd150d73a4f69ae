package company.thetool.everything.features.meetings

/** The prep sheet's resolved party — a linked person or company. */
internal data class Prep(
    val id: String,
    val name: String,
    val image: String?,
    val brief: MtgBrief?,
    val touch: MtgTouch?,
    val company: PrepCompany?,
)
