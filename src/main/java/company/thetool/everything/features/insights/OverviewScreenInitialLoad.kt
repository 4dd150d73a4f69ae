/*
 * Runs the screen's first load by calling model.load with true.
 */
package company.thetool.everything.features.insights

internal suspend fun overviewScreenInitialLoad(model: OverviewModel) {
  model.load(true)
}
