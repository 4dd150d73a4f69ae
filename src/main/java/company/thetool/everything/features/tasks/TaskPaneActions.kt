package company.thetool.everything.features.tasks

/** The handlers for a task's pane. */
class TaskPaneActions(
    val complete: () -> Unit,
    val open: (String) -> Unit,
    val close: () -> Unit,
)
