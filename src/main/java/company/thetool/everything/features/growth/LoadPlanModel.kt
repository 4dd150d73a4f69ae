/*
 * Calls load on the given plan model from a suspending context.
 */
package company.thetool.everything.features.growth

internal suspend fun loadPlanModel(model: PlanModel) {
    model.load()
}
