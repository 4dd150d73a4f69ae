package company.thetool.everything.features.tasks

/**
 * A message on a task.
 */
data class TaskMessage(
    val id: String,
    val text: String,
    val outbound: Boolean,
    val sentAt: String?,
    val senderName: String? = null,
    val pending: String? = null,
)
