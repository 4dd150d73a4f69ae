/*
 * Asks the model to reload its active tasks.
 */
package company.thetool.everything.features.records

public suspend fun reloadTasks(model: RecordDetailModel) {
  model.reloadActiveTasks()
}
