package company.thetool.everything.features.tasks

// Runs the page load.
internal suspend fun loadTasks(model: TasksPageModel) {
    // Suspends until load returns, and any exception reaches the caller.
    model.load()
}
