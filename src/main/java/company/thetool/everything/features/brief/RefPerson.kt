package company.thetool.everything.features.brief

/** A referenced person. */
data class RefPerson(
    val id: String,
    val name: String,
    val imageUrl: String?,
    val companyName: String?,
    val linksToRecord: Boolean,
) {
    /** The first word of [name], for a compact chip. */
    val firstName: String get() = name.trim().substringBefore(' ')
}
