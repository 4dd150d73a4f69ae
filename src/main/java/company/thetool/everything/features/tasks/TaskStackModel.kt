package company.thetool.everything.features.tasks

/**
 * One ordered stack; [index] is the task currently shown / acted on.
 */
data class TaskStackModel(
    val items: List<TaskItem>,
    val index: Int,
)
