/*
 * Wraps a task and open callback as a reusable no-argument action.
 */
package company.thetool.everything.features.tasks

internal class OpenTaskAction(
    private val onOpen: (TaskItem) -> Unit,
    private val task: TaskItem,
) : () -> Unit {
    override fun invoke() {
        onOpen(task)
    }
}
