/*
 * Groups tasks under a labelled heading, with fallback text when empty.
 */
package company.thetool.everything.features.tasks

data class TaskSection(
    val id: String,
    val label: String,
    val tasks: List<TaskItem>,
    val empty: String = "Nothing here",
)
