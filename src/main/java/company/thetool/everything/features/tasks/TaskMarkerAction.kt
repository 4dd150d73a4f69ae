/*
 * Binds one task to the marker callback as a no-argument action.
 */
package company.thetool.everything.features.tasks

internal class TaskMarkerAction(
    private val onMarker: (TaskItem) -> Unit,
    private val task: TaskItem,
) : () -> Unit {
    override fun invoke() {
        onMarker(task)
    }
}
