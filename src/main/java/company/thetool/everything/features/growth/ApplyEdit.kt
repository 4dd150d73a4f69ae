/*
 * Applies one inline edit to a plan. It picks an action by the kind of edit and saves it through
 * patchPlan, addTask or a direct HTTP call. New stages and steps are followed by a full reload of
 * the model. Any exception is caught and shown only as a toast.
 */
package company.thetool.everything.features.growth

import company.thetool.everything.features.settings.SettingsHTTP

internal suspend fun applyEdit(m: PlanModel, edit: PlanModel.Edit, value: String) {
    try {
        when (edit) {
            // An empty title is ignored rather than saved.
            PlanModel.Edit.Title -> if (value.isNotEmpty()) m.patchPlan(mapOf("title" to value))
            // An empty description is sent as null, which clears it.
            PlanModel.Edit.Description -> m.patchPlan(mapOf("description" to value.ifEmpty { null }))
            PlanModel.Edit.NewStage -> {
                SettingsHTTP.post(
                    "/api/plans/${m.id}/stages",
                    mapOf("title" to value.ifEmpty { "New stage" }),
                )
                // The model is not updated locally, so a reload makes the new stage appear.
                m.load()
            }
            is PlanModel.Edit.StageTitle -> if (value.isNotEmpty()) {
                // Update locally first, then persist.
                m.stages = m.stages.replacing(edit.sid, mapOf("title" to value))
                SettingsHTTP.patch("/api/plans/${m.id}/stages/${edit.sid}", mapOf("title" to value))
            }
            is PlanModel.Edit.NewStep -> {
                // Steps are created under the stage id carried by the edit, always with kind
                // async_work.
                SettingsHTTP.post(
                    "/api/plans/${m.id}/steps",
                    mapOf(
                        "section_id" to edit.sid,
                        "title" to value.ifEmpty { "New step" },
                        "kind" to "async_work",
                    ),
                )
                m.load()
            }
            is PlanModel.Edit.NewTask -> if (value.isNotEmpty()) {
                m.addTask(value, edit.stage, edit.step)
            }
        }
    } catch (e: Exception) {
        // Errors are not rethrown, so callers cannot tell whether the save worked.
        GrowthToasts.show("Failed to save", true)
    }
}
