package company.thetool.everything.features.settings

/** A user course with its ordered list of video ids. */
data class TutCourse(
    val id: String,
    val name: String,
    val description: String?,
    val userId: String,
    val videoIds: List<String>,
)
