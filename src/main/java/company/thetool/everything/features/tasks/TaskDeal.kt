package company.thetool.everything.features.tasks

/**
 * Lightweight CRM pipeline deal — only what the task detail screen needs to
 * render and link.
 */
data class TaskDeal(
    val id: String,
    val name: String?,
    val stage: String?,
)
