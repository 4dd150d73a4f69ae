package company.thetool.everything.features.sequences

/** One row of a sequence list. */
data class SeqListItem(
    val id: String,
    val name: String,
    val description: String?,
    val status: String,
    val ownerId: String?,
    val owner: SeqOwner?,
    val iconUrl: String?,
    val iconKey: String?,
    val iconColor: String?,
    val tags: List<SeqTag>,
    val stepCount: Int,
    val enrolledCount: Int,
    val activeCount: Int,
    val completedCount: Int,
    val contactedCount: Int = 0,
    val emailedCount: Int = 0,
    val openCount: Int = 0,
    val clickCount: Int = 0,
    val replyCount: Int = 0,
    val meetingCount: Int = 0,
)
