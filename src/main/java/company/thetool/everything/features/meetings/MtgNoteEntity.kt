package company.thetool.everything.features.meetings

/** An entity referenced by meeting notes; [person] is true when it is a person. */
data class MtgNoteEntity(
    val person: Boolean,
    val id: String,
    val name: String,
    val imageUrl: String? = null,
    val domain: String? = null,
)
