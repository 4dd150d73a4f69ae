/*
 * Marks the task with the given id complete through the model.
 */
package company.thetool.everything.features.insights

suspend fun completeTask(model: OverviewModel, id: String) {
    model.setTaskStatus(id, "complete")
}
