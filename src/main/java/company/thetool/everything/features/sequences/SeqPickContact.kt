package company.thetool.everything.features.sequences

/** A picked contact to enroll. */
data class SeqPickContact(
    val id: String,
    val name: String?,
    val email: String?,
    val imageUrl: String?,
    val jobTitle: String? = null,
    val company: String? = null,
)
