package company.thetool.everything.features.calls

/** One queued dial: the contact/task and the number to call. */
data class QueueEntry(
    val id: String,
    val person: BlitzPerson?,
    val task: BlitzTask?,
    val phone: String?,
)
