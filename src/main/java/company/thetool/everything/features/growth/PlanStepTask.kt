/*
 * Adds a task with text t to the model under the given step id.
 */
package company.thetool.everything.features.growth

import company.thetool.everything.features.settings.SJ

suspend fun addStepTask(model: PlanModel, t: String, step: SJ?, stepId: String): Unit {
    // A null step, or one without section_id, passes a null section to addTask.
    model.addTask(t, step?.get("section_id")?.text, stepId)
}
