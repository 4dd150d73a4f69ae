/*
 * Suspending wrapper that hands a trigger's type, config and settings to model.saveTrigger.
 */
package company.thetool.everything.features.automation

import kotlinx.serialization.json.JsonObject

suspend fun saveWorkflowTrigger(
    model: WorkflowBuilderModel,
    type: String,
    config: JsonObject,
    settings: JsonObject,
) {
    model.saveTrigger(type, config, settings)
}
