package company.thetool.everything.features.support

/** A picker row: a contact (Avatar) or a company (CompanyLogo), with a display name and id. */
data class SupportPick(
    val id: String,
    val name: String,
    val imageUrl: String? = null,
    val domain: String? = null,
    val logoUrl: String? = null,
)
