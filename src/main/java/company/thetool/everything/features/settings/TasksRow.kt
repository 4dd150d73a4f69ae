package company.thetool.everything.features.settings

/**
 * One automatic-task toggle of the Tasks settings: the profiles column [field] it stores, its [label]
 * and [hint], the value shown while the column is unset ([fallback]), and the toasts for turning it
 * [on] and [off].
 */
internal data class TasksRow(
    val field: String,
    val label: String,
    val hint: String,
    val fallback: Boolean,
    val on: String,
    val off: String,
)
