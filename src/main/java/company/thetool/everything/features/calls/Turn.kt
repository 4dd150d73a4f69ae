package company.thetool.everything.features.calls

/**
 * One line of text; user is true when the user wrote it.
 */
private data class Turn(
    val user: Boolean,
    val text: String,
)
