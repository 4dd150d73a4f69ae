package company.thetool.everything.features.tasks

/** Display metadata for one task type. */
data class TaskTypeInfo(
    val value: String,
    val label: String,
    val channel: String,
)
